// Stand-in for the host API's PluginLicenseEventRegistry: registers listeners of plug-in licence events.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
