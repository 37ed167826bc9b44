// Stand-in for the host API's PluginLicenseRemovedEvent: a plug-in licence was removed.
package com.atlassian.upm.api.license.event;

public class PluginLicenseRemovedEvent extends PluginLicenseEvent {
    public PluginLicenseRemovedEvent(String pluginKey) {
        super(pluginKey);
    }
}
