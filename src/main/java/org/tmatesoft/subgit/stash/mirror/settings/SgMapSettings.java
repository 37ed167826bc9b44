/*
 * Keeps values in a plain map keyed by SgSetting, and reads and writes go straight to it. A stored
 * null reads as missing, so get moves on to the parent.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SgMapSettings extends SgSettings {

    /**
     * Subclasses use this map directly, for example to list its keys.
     */
    protected final Map<SgSetting, Object> map;

    public SgMapSettings(SgSettingsType type, SgSettings parent) {
        this(type, parent, new HashMap<SgSetting, Object>());
    }

    protected SgMapSettings(SgSettingsType type, SgSettings parent, Map<SgSetting, Object> map) {
        super(type, parent);
        this.map = map;
    }

    @Override
    protected Object doGet(SgSetting key) {
        return map.get(key);
    }

    @Override
    protected SgMapSettings doSet(SgSetting key, @Nullable Object value) {
        map.put(key, value);
        return this;
    }
}
