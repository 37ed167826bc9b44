/*
 * Keeps settings as JSON strings in the host plugin settings under each setting's key. A JVM
 * system property overrides the stored value on read. Writes always succeed, so they are never
 * passed to the parent.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.gson.Gson;

public class SgStashSettings extends SgGsonSettings {

    private final PluginSettings settings;
    private final String systemPropertyKey;

    public SgStashSettings(SgSettingsType type, PluginSettings settings, String systemPropertyKey, SgSettings parent, Gson gson) {
        super(type, parent, gson);
        this.settings = settings;
        this.systemPropertyKey = systemPropertyKey;
    }

    protected boolean doSetValue(SgSetting key, String value) {
        // Storing null removes the entry, so later reads fall back to the parent.
        if (value == null) {
            settings.remove(key.getSettingsKey());
        } else {
            settings.put(key.getSettingsKey(), value);
        }
        return true;
    }

    protected String doGetValue(SgSetting key) {
        String systemPropertyValue = System.getProperty(getSystemPropertyKey(key));

        if (systemPropertyValue != null) {
            // Only String overrides are JSON-quoted. Other types must be given as JSON, for
            // example true or 42.
            if (key.getType() == String.class) {
                return getGson().toJson(systemPropertyValue, String.class);
            } else {
                return systemPropertyValue;
            }
        }

        return (String) settings.get(key.getSettingsKey());
    }

    private String getSystemPropertyKey(SgSetting key) {
        // A null key or "G" uses the global property name. Any other key uses the scoped one.
        if (systemPropertyKey != null && !"G".equals(systemPropertyKey)) {
            return key.getSystemPropertyName(systemPropertyKey);
        } else {
            return key.getGlobalSystemPropertyName();
        }
    }
}
