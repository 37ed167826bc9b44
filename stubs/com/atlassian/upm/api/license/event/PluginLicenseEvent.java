// Stand-in for the host API's PluginLicenseEvent: a change of a plug-in licence.
package com.atlassian.upm.api.license.event;

public abstract class PluginLicenseEvent {
    private final String pluginKey;

    protected PluginLicenseEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
