// Stand-in for the host API's AtlassianMarketplaceUriFactory: the marketplace links to buy, try, renew or upgrade a plug-in.
package com.atlassian.upm.license.storage.lib;

import java.net.URI;

public interface AtlassianMarketplaceUriFactory {
    boolean isPluginBuyable() throws PluginLicenseStoragePluginUnresolvedException;

    boolean isPluginTryable() throws PluginLicenseStoragePluginUnresolvedException;

    boolean isPluginRenewable() throws PluginLicenseStoragePluginUnresolvedException;

    boolean isPluginUpgradable() throws PluginLicenseStoragePluginUnresolvedException;

    URI getBuyPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException;

    URI getTryPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException;

    URI getRenewPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException;

    URI getUpgradePluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException;
}
