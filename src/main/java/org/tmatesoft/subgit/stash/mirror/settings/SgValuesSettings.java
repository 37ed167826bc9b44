/*
 * Reads come from a supplied map that stays unchanged. Every set is forwarded to the parent, and
 * with no parent the write is dropped.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SgValuesSettings extends SgMapSettings {

    public SgValuesSettings(SgSettingsType type, SgSettings parent, Map<SgSetting, Object> map) {
        super(type, parent, map);
    }

    @Override
    protected SgMapSettings doSet(SgSetting key, @Nullable Object value) {
        if (getParent() != null) {
            // delegate actual set to parent
            getParent().set(key, value);
        }
        return this;
    }
}
