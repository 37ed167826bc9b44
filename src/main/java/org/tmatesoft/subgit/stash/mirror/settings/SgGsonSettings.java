/*
 * Connects typed settings to string storage through Gson. Subclasses only read and write raw JSON
 * strings, and this class converts them to and from each setting's declared type. A write the
 * subclass refuses is passed up to the parent level instead.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import com.google.gson.Gson;

import org.jetbrains.annotations.Nullable;

public abstract class SgGsonSettings extends SgSettings {

    private final Gson gson;

    protected SgGsonSettings(SgSettingsType type, SgSettings parent, Gson gson) {
        super(type, parent);
        this.gson = gson;
    }

    protected Gson getGson() {
        return gson;
    }

    @Override
    protected Object doGet(SgSetting key) {
        String value = doGetValue(key);
        if (value != null) {
            // The stored text must be valid JSON for the key's type, so a String needs its quotes.
            // A null raw value returns null, which makes SgSettings.get move on to the parent.
            return getGson().fromJson(value, key.getType());
        } else {
            return null;
        }
    }

    @Override
    protected SgSettings doSet(SgSetting key, @Nullable Object value) {
        String stringValue = null;
        if (value != null) {
            stringValue = getGson().toJson(value, key.getType());
        }
        if (!doSetValue(key, stringValue)) {
            if (getParent() != null) {
                // allow fallback on parent, if value can't be set on current level
                getParent().set(key, value);
            }
        }
        return this;
    }

    protected abstract boolean doSetValue(SgSetting key, String value);

    protected abstract String doGetValue(SgSetting key);
}
