/*
 * The top of a settings chain. Every read returns the setting's own default value. Editing it,
 * setting a value or attaching a parent throws IllegalStateException. Snapshotting returns this
 * same object, because its answers never change.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.Nullable;

public class SgDefaultSettings extends SgSettingsSnapshot {

    public SgDefaultSettings(SgSettingsType type) {
        super(type, null, null, Collections.<SgSetting, Object>emptyMap());
    }

    public synchronized SgSettingsSnapshot snapshot(Collection<SgSetting> keys) {
        return this;
    }

    protected void setParent(SgSettings parent) {
        throw new IllegalStateException("can't set parent on default settings");
    }

    public SgSettingsEditor editor() {
        throw new IllegalStateException("can't edit default settings");
    }

    protected Object doGet(SgSetting key) {
        return key.getDefaultValue();
    }

    protected SgSettingsSnapshot doSet(SgSetting key, @Nullable Object value) {
        throw new IllegalStateException("can't set default setting");
    }
}
