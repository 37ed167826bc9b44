// Stand-in for the host API's PluginLicenseCheckEvent: a periodic check of a plug-in licence.
package com.atlassian.upm.api.license.event;

public class PluginLicenseCheckEvent extends PluginLicenseEvent {
    public PluginLicenseCheckEvent(String pluginKey) {
        super(pluginKey);
    }
}
