// Stand-in for the host API's PluginLicenseStoragePluginUnresolvedException: the licence storage being unavailable.
package com.atlassian.upm.license.storage.lib;

public class PluginLicenseStoragePluginUnresolvedException extends Exception {
    public PluginLicenseStoragePluginUnresolvedException(String message) {
        super(message);
    }
}
