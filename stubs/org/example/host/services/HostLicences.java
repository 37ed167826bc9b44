// Stand-in for the plug-in licence services and the host's own licence: the plug-in never has a licence; the host's licence is a commercial one.
package org.example.host.services;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.stash.StashLicense;
import com.atlassian.stash.license.LicenseService;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.AtlassianMarketplaceUriFactory;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.net.URI;
import java.util.Date;

/**
 * No plug-in licence exists and none can be entered: every text given as a licence is refused.
 * There is no marketplace to buy or try one. Licence events go through the host's event publisher;
 * removing the licence publishes one.
 */
public class HostLicences implements PluginLicenseManager, ThirdPartyPluginLicenseStorageManager,
        AtlassianMarketplaceUriFactory, PluginLicenseEventRegistry, LicenseService {

    private final String pluginKey;
    private final String baseUrl;
    private final EventPublisher events;

    public HostLicences(String pluginKey, String baseUrl, EventPublisher events) {
        this.pluginKey = pluginKey;
        this.baseUrl = baseUrl;
        this.events = events;
    }

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public boolean isUpmLicensingAware() {
        return false;
    }

    /** No text is a valid licence here. */
    public Option<PluginLicense> validateLicense(String rawLicense) {
        return Option.none();
    }

    public void setRawLicense(String rawLicense) {
        throw new IllegalArgumentException("Not a valid licence");
    }

    /** Nothing is stored to remove; the removal is announced to the licence listeners. */
    public void removeRawLicense() {
        events.publish(new PluginLicenseRemovedEvent(pluginKey));
    }

    public URI getPluginManagementUri() {
        return URI.create(baseUrl + "/plugins/servlet/upm");
    }

    public boolean isPluginBuyable() {
        return false;
    }

    public boolean isPluginTryable() {
        return false;
    }

    public boolean isPluginRenewable() {
        return false;
    }

    public boolean isPluginUpgradable() {
        return false;
    }

    public URI getBuyPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException("No marketplace");
    }

    public URI getTryPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException("No marketplace");
    }

    public URI getRenewPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException("No marketplace");
    }

    public URI getUpgradePluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException("No marketplace");
    }

    public void register(Object listener) {
        events.register(listener);
    }

    public void unregister(Object listener) {
        events.unregister(listener);
    }

    /** The host's own licence: commercial, unlimited users, no expiry. */
    public StashLicense get() {
        return new StashLicense() {
            public LicenseType getLicenseType() {
                return LicenseType.COMMERCIAL;
            }

            public boolean isUnlimitedNumberOfUsers() {
                return true;
            }

            public int getMaximumNumberOfUsers() {
                return -1;
            }

            public Date getExpiryDate() {
                return null;
            }
        };
    }
}
