/*
 * Reads and writes this plugin's flags in the host's global plugin settings, storing booleans as
 * the strings "true" and "false". Each getInstance call builds a new wrapper over freshly created
 * global settings.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class SgPluginSettings {
    /**
     * When this key has no value, it reads as USE_LONG_POLLING_DEFAULT, which is true.
     */
    private static final String USE_LONG_POLLING = "svn-mirror.useLongPolling";
    private static final boolean USE_LONG_POLLING_DEFAULT = true;

    private final PluginSettings settings;

    public static SgPluginSettings getInstance(PluginSettingsFactory settingsFactory) {
        return new SgPluginSettings(settingsFactory);
    }

    protected SgPluginSettings(PluginSettingsFactory settingsFactory) {
        this.settings = settingsFactory.createGlobalSettings();
    }

    public boolean isUseLongPolling() {
        return asBoolean(settings.get(USE_LONG_POLLING), USE_LONG_POLLING_DEFAULT);
    }

    public void setUseLongPolling(boolean useLongPolling) {
        settings.put(USE_LONG_POLLING, toString(useLongPolling));
    }

    public boolean hasGlobalAuthorsMapping() {
        // Always false, without reading any setting.
        return false;
    }

    private static boolean asBoolean(Object object, boolean defaultValue) {
        if (object == null) {
            return defaultValue;
        }

        // Only a case-insensitive "true" gives true. For example, "TRUE" gives true while "yes" or
        // "1" gives false.
        return "true".equalsIgnoreCase(object.toString());
    }

    private static String toString(boolean value) {
        return value ? "true" : "false";
    }

}
