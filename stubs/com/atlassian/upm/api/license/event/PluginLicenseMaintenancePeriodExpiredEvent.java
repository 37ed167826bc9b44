// Stand-in for the host API's PluginLicenseMaintenancePeriodExpiredEvent: the end of a plug-in licence's maintenance period.
package com.atlassian.upm.api.license.event;

public class PluginLicenseMaintenancePeriodExpiredEvent extends PluginLicenseEvent {
    public PluginLicenseMaintenancePeriodExpiredEvent(String pluginKey) {
        super(pluginKey);
    }
}
