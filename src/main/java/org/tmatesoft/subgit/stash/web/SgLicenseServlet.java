/*
 * Serves the add-on's license administration page: GET shows the current license state, and POST
 * stores or removes a raw license pasted by an admin. Both render license-admin.vm with a map of
 * template values. Each request first redirects anonymous users to login and shows an error page
 * to users who are neither admins nor system admins. initVelocityContext fills the shared values
 * and may set errorMessage when the license storage plugin cannot be resolved, which makes doPost
 * skip any change; addEligibleMarketplaceButtons then adds marketplace links for the actions
 * currently allowed.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.AtlassianMarketplaceUriFactory;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class SgLicenseServlet extends HttpServlet {
    /**
     * The one template rendered for every response, the unpermitted page included.
     */
    private static final String TEMPLATE = "license-admin.vm";

    private final ThirdPartyPluginLicenseStorageManager licenseManager;
    private final AtlassianMarketplaceUriFactory uriFactory;
    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;
    private final I18nResolver i18nResolver;

    public SgLicenseServlet(ThirdPartyPluginLicenseStorageManager licenseManager, AtlassianMarketplaceUriFactory uriFactory, ApplicationProperties applicationProperties, TemplateRenderer renderer, LoginUriProvider loginUriProvider, UserManager userManager, I18nResolver i18nResolver) {
        this.licenseManager = licenseManager;
        this.uriFactory = uriFactory;
        this.applicationProperties = applicationProperties;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.userManager = userManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Anonymous requests go to login, while logged-in users without admin rights get the error
        // page; the remote user is read again inside hasAdminPermission.
        if (userManager.getRemoteUser() == null) {
            redirectToLogin(req, resp);
            return;
        }
        if (!hasAdminPermission()) {
            handleUnpermittedUser(req, resp);
            return;
        }

        final Map<String, Object> context = initVelocityContext(resp);
        addEligibleMarketplaceButtons(context);
        renderer.render(TEMPLATE, context, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (userManager.getRemoteUser() == null) {
            redirectToLogin(req, resp);
            return;
        }
        if (!hasAdminPermission()) {
            handleUnpermittedUser(req, resp);
            return;
        }

        final Map<String, Object> context = initVelocityContext(resp);
        // errorMessage is set at this point only when the storage plugin could not be resolved, so
        // no license change is attempted.
        if (!context.containsKey("errorMessage")) {
            try {
                // When UPM handles licensing, the posted license is ignored and the page only
                // shows the warning set by initVelocityContext.
                if (!licenseManager.isUpmLicensingAware()) {
                    final String rawLicense = req.getParameter("license");
                    // validateLicense runs before the empty check; an empty or missing license
                    // field removes the stored license whatever it returned.
                    final Option<PluginLicense> maybeLicense = licenseManager.validateLicense(rawLicense);
                    if (StringUtils.isEmpty(rawLicense)) {
                        licenseManager.removeRawLicense();
                        context.put("successMessage", i18nResolver.getText("plugin.license.storage.admin.license.remove"));
                        // The license is read again after the change so the page shows the stored
                        // state rather than what initVelocityContext loaded.
                        context.put("license", licenseManager.getLicense());
                    } else if (maybeLicense.isDefined()) {
                        // A parseable license is stored even when it carries an error, and the
                        // admin then gets a warning instead of a success message.
                        licenseManager.setRawLicense(rawLicense);
                        if (maybeLicense.get().getError().isDefined()) {
                            context.put("warningMessage", i18nResolver.getText("plugin.license.storage.admin.license.update.invalid"));
                        } else {
                            context.put("successMessage", i18nResolver.getText("plugin.license.storage.admin.license.update"));
                        }
                        context.put("license", licenseManager.getLicense());
                    } else {
                        // Text that does not parse as a license is not stored.
                        context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.license.invalid"));
                    }
                }
            } catch (PluginLicenseStoragePluginUnresolvedException e) {
                context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.plugin.unavailable"));
                context.put("displayLicenseAdminUi", false);
            }
        }
        addEligibleMarketplaceButtons(context);
        renderer.render(TEMPLATE, context, resp.getWriter());
    }

    private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
        resp.setContentType("text/html;charset=utf-8");
        // Absolute address of this servlet, used as the page's servletUri and passed to the
        // marketplace URI factory in addEligibleMarketplaceButtons.
        URI uri = URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/org.tmatesoft.subgit.stash-svn-importer/license");
        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("servletUri", uri);
        // Starts as true; each failure path sets it to false.
        context.put("displayLicenseAdminUi", true);
        try {
            context.put("license", licenseManager.getLicense());
            context.put("upmLicensingAware", licenseManager.isUpmLicensingAware());
            context.put("pluginKey", licenseManager.getPluginKey());
            if (licenseManager.isUpmLicensingAware()) {
                context.put("warningMessage", i18nResolver.getText("plugin.license.storage.admin.upm.licensing.aware", licenseManager.getPluginManagementUri()));
            }
        } catch (PluginLicenseStoragePluginUnresolvedException e) {
            context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.plugin.unavailable"));
            context.put("displayLicenseAdminUi", false);
        }
        return context;
    }

    /**
     * Each action the marketplace currently allows adds its URI, and eligibleButtons is true when
     * at least one was added. If resolving the storage plugin fails part way, links already added
     * stay but eligibleButtons is left unset.
     */
    private void addEligibleMarketplaceButtons(Map<String, Object> context) {
        URI uri = URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/org.tmatesoft.subgit.stash-svn-importer/license");
        try {
            boolean eligibleStatus = false;
            if (uriFactory.isPluginBuyable()) {
                context.put("buyPluginUri", uriFactory.getBuyPluginUri(uri));
                eligibleStatus = true;
            }
            if (uriFactory.isPluginTryable()) {
                context.put("tryPluginUri", uriFactory.getTryPluginUri(uri));
                eligibleStatus = true;
            }
            if (uriFactory.isPluginRenewable()) {
                context.put("renewPluginUri", uriFactory.getRenewPluginUri(uri));
                eligibleStatus = true;
            }
            if (uriFactory.isPluginUpgradable()) {
                context.put("upgradePluginUri", uriFactory.getUpgradePluginUri(uri));
                eligibleStatus = true;
            }
            context.put("eligibleButtons", eligibleStatus);
        } catch (PluginLicenseStoragePluginUnresolvedException e) {
            context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.plugin.unavailable"));
            context.put("displayLicenseAdminUi", false);
        }
    }

    /**
     * Admins and system admins pass; if UserManager lacks isAdmin(UserKey) at run time, the
     * NoSuchMethodError is caught and only system admins pass.
     */
    private boolean hasAdminPermission() {
        UserProfile user = userManager.getRemoteUser();
        try {
            return user != null && (userManager.isAdmin(user.getUserKey()) || userManager.isSystemAdmin(user.getUserKey()));
        } catch (NoSuchMethodError e) {
            return user != null && userManager.isSystemAdmin(user.getUserKey());
        }
    }

    /**
     * Passes the current request URL so the login page can lead back here.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }

    /**
     * Builds a fresh context instead of calling initVelocityContext, so no license data reaches
     * the page for such users.
     */
    private void handleUnpermittedUser(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.unpermitted"));
        context.put("displayLicenseAdminUi", false);
        renderer.render(TEMPLATE, context, resp.getWriter());
    }
}
