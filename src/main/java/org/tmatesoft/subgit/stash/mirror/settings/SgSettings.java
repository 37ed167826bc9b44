/*
 * Base of a chain of settings levels, each with a type tag and an optional parent. get asks this
 * level first and, on null, walks up through the parents. Editors and snapshots are built from a
 * level, and they read or write back through doGet and set.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class SgSettings {

    private SgSettings parent;
    private final SgSettingsType type;

    protected SgSettings(SgSettingsType type, SgSettings parent) {
        this.parent = parent;
        this.type = type;
    }

    protected SgSettings getParent() {
        return parent;
    }

    public SgSettingsType getType() {
        return type;
    }

    /**
     * If this level already has a parent, the new one is attached at the top of the chain by
     * recursion, not put in its place.
     */
    protected void setParent(SgSettings parent) {
        if (this.parent == null) {
            this.parent = parent;
        } else if (parent != null) {
            getParent().setParent(parent);
        }
    }

    @SuppressWarnings("unchecked")
    public final synchronized <T> T get(SgSetting<T> key, SgSettingsType...types) {
        // A level whose type is not requested is skipped, but its parents are still asked.
        Object value = hasType(types) ? doGet(key) : null;
        if (value == null && getParent() != null) {
            // allow fallback on parent, if key is missing
            value = getParent().get(key, types);
        }
        return (T) nullValue(value);
    }

    private static Object nullValue(Object value) {
        if (value != null) {
            return value;
        }

        return null;
    }

    protected boolean hasType(SgSettingsType[] types) {
        if (types == null || types.length == 0) {
            return true;
        }

        for (SgSettingsType type : types) {
            if (type.matches(this.type)) {
                return true;
            }
        }
        return false;
    }

    public final synchronized SgSettings set(SgSetting key, @Nullable Object value) {
        return doSet(key, value);
    }

    protected abstract Object doGet(SgSetting key);

    protected abstract SgSettings doSet(SgSetting key, @Nullable Object value);

    public synchronized SgSettingsSnapshot snapshot(Collection<SgSetting> keys) {
        Map<SgSetting, Object> map = new HashMap<SgSetting, Object>();
        for (SgSetting key : keys) {
            map.put(key, doGet(key));
        }

        return new SgSettingsSnapshot(type, getParent() != null ? getParent().snapshot(keys) : null, this, map);
    }

    public SgSettingsEditor editor() {
        return new SgSettingsEditor(this);
    }

    protected synchronized void save(SgSettingsEditor settings) {
        // Only an editor made from this level may write back. Changed keys are reread for the
        // EDITOR type only, so a null set in the editor is written as null here, not replaced by a
        // value inherited from a parent.
        if (settings.getParent() != this) {
            // can't save from another source
            return;
        }

        for (SgSetting key : settings.changedKeys()) {
            this.set(key, settings.get(key, SgSettingsType.EDITOR));
        }
    }
}
