/*
 * A read-only copy of a settings chain taken at one moment. Each level keeps its own map and a
 * parent snapshot, and any set throws. keys gathers keys across the chain, and editor opens an
 * editor on the live level the copy came from.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SgSettingsSnapshot extends SgMapSettings {

    private final SgSettings source;

    public SgSettingsSnapshot(SgSettingsType type, SgSettingsSnapshot parent, SgSettings source, Map<SgSetting, Object> map) {
        super(type, parent, map);
        this.source = source;
    }

    @Override
    protected SgSettingsSnapshot getParent() {
        return (SgSettingsSnapshot) super.getParent();
    }

    protected SgSettingsSnapshot doSet(SgSetting key, @Nullable Object value) {
        throw new IllegalStateException("can't set value on snapshot object");
    }

    /**
     * Parent keys are included even when this level's type is filtered out, the same way get keeps
     * climbing.
     */
    public Set<SgSetting> keys(SgSettingsType...types) {
        Set<SgSetting> set = new HashSet<SgSetting>();
        if (getParent() != null) {
            set.addAll(getParent().keys(types));
        }
        if (hasType(types)) {
            set.addAll(this.map.keySet());
        }
        return set;
    }

    /**
     * setParent appends, so these defaults go above the current top snapshot rather than replacing
     * a parent.
     */
    public SgSettingsSnapshot setDefaults(SgSettingsSnapshot settings) {
        setParent(settings);
        return this;
    }

    /**
     * Edits go to the live source, not to this copy.
     */
    public SgSettingsEditor editor() {
        return source.editor();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;;
        if (other == null || other.getClass() != this.getClass()) return false;

        SgMapSettings that = (SgMapSettings) other;
        if (this.getParent() == null && that.getParent() != null) return false;
        if (this.getParent() != null && !this.getParent().equals(that.getParent())) return false;
        if (!this.map.equals(that.map)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the map hash with the parent hash, since equals compares both.
        return map.hashCode() + 1371 * (this.getParent() != null ? this.getParent().hashCode() : 0);
    }
}
