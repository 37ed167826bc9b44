/*
 * Collects pending changes over a settings level. Values set here go into the editor's own map and
 * are marked as changed. save writes only those keys to the level that created the editor, then
 * clears the list.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SgSettingsEditor extends SgMapSettings {

    private final Set<SgSetting> changedKeys = new HashSet<SgSetting>();

    protected SgSettingsEditor(SgSettings parent) {
        super(SgSettingsType.EDITOR, parent);
    }

    public SgSettingsEditor set(SgSettingsSnapshot settings, SgSettingsType...types) {
        // Every key the snapshot holds for these types is copied and counted as changed, even if
        // its value is the same.
        for (SgSetting key : settings.keys(types)) {
            set(key, settings.get(key, types));
        }
        return this;
    }

    protected SgMapSettings doSet(SgSetting key, @Nullable Object value) {
        changedKeys.add(key);
        return super.doSet(key, value);
    }

    protected Set<SgSetting> changedKeys() {
        return changedKeys;
    }

    public void save() {
        getParent().save(this);
        changedKeys.clear();
    }
}
