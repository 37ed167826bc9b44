// Stand-in for the host API's ThirdPartyPluginLicenseStorageManager: the store of a plug-in's licence entered by hand.
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;

public interface ThirdPartyPluginLicenseStorageManager {
    boolean isUpmLicensingAware() throws PluginLicenseStoragePluginUnresolvedException;

    Option<PluginLicense> getLicense() throws PluginLicenseStoragePluginUnresolvedException;

    Option<PluginLicense> validateLicense(String rawLicense) throws PluginLicenseStoragePluginUnresolvedException;

    void setRawLicense(String rawLicense) throws PluginLicenseStoragePluginUnresolvedException;

    void removeRawLicense() throws PluginLicenseStoragePluginUnresolvedException;

    String getPluginKey() throws PluginLicenseStoragePluginUnresolvedException;

    URI getPluginManagementUri() throws PluginLicenseStoragePluginUnresolvedException;
}
