/*
 * Combines two SVNKit authentication managers behind one. Credentials and trust managers come from
 * the primary first and from the fallback second, proxy settings come only from the fallback, and
 * timeouts come from system properties named after the program. getFirstAuthentication records in
 * currentManager which manager answered. getNextAuthentication and the acknowledge methods then
 * route to that manager, so getFirstAuthentication must run before getNextAuthentication.
 */
package org.tmatesoft.translator.auth;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNSSLPasspharsePromptSupport;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.ProductVersion;

/**
 * Composite authentication manager that can set Read Timeout for SVNRepositories.
 * This splits the work between two authentication managers, one of which is "primary",
 * and the other one is just there to supply any remaining information.
 */
public class TimeoutAuthenticationManager implements ISVNAuthenticationManager, ISVNSSLPasspharsePromptSupport {

    public static final int DEFAULT_READ_TIMEOUT = 600000;

    public static final int DEFAULT_CONNECT_TIMEOUT = 300000;

    /**
     * For a program name P, the property names are "P.svn.readTimeout" and "P.svn.connectTimeout".
     */
    private static final String readTimeoutProperty;
    private static final String connectTimeoutProperty;

    static {
        readTimeoutProperty = String.format("%s.svn.readTimeout", ProductVersion.getInstance().getProgramName());
        connectTimeoutProperty = String.format("%s.svn.connectTimeout", ProductVersion.getInstance().getProgramName());
    }

    private final ISVNAuthenticationManager fallbackManager;
    private final ISVNAuthenticationManager primaryManager;
    /**
     * Holds the manager behind the latest credential request and stays null until
     * getFirstAuthentication runs.
     */
    private ISVNAuthenticationManager currentManager;
    private final long connectTimeout;
    private final long readTimeout;

    /**
     * The primary must be non-null because it is dereferenced unchecked, while a null fallback
     * turns off every fallback path. Timeouts are in seconds and become milliseconds in the
     * getters.
     */
    public TimeoutAuthenticationManager(ISVNAuthenticationManager primary, ISVNAuthenticationManager fallback, long connectTimeout, long readTimeout) {
        primaryManager = primary;
        fallbackManager = fallback;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Ignored, because providers stay with the wrapped managers.
     */
    public void setAuthenticationProvider(ISVNAuthenticationProvider authenticationProvider) {
    }

    public ISVNProxyManager getProxyManager(SVNURL svnurl) {
        // Without a fallback, no proxy is returned.
        return fallbackManager != null ? fallbackManager.getProxyManager(svnurl) : null;
    }

    public TrustManager getTrustManager(SVNURL repositoryUrl) {
        // The fallback is asked only when the primary returns null, and currentManager is not
        // changed here.
        TrustManager primaryTrust = primaryManager.getTrustManager(repositoryUrl);
        if (primaryTrust == null && fallbackManager != null) {
            primaryTrust = fallbackManager.getTrustManager(repositoryUrl);
        }
        return primaryTrust;
    }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) {
        // Set before the call so that a primary answer leaves it on the primary. It moves to the
        // fallback whenever the primary yields nothing, even if the fallback also yields nothing.
        currentManager = primaryManager;
        SVNAuthentication authentication = tryGetFirstAuthentication(primaryManager, kind, realm, url);
        if (authentication == null && fallbackManager != null) {
            authentication = tryGetFirstAuthentication(fallbackManager, kind, realm, url);
            currentManager = fallbackManager;
        }
        if (authentication == null) {
            throw new SVNAuthenticationException(SVNErrorMessage.create(
                    SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
                    "No credentinals found."
            ));
        }
        return authentication;
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) {
        // Continues with the manager that served the last request. If that is the primary and it
        // runs out, the fallback is started fresh, and once on the fallback, running out throws.
        SVNAuthentication authentication = tryGetNextAuthentication(currentManager, kind, realm, url);
        if (authentication == null && fallbackManager != null && currentManager != fallbackManager) {
            currentManager = fallbackManager;
            // This call is not wrapped, so an exception from the fallback is passed straight to
            // the caller.
            authentication = fallbackManager.getFirstAuthentication(kind, realm, url);
        }
        if (authentication == null) {
            throw new SVNAuthenticationException(SVNErrorMessage.create(
                    SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
                    "No matching credentinals found."
            ));
        }
        return authentication;
    }

    /**
     * Turns authentication failure and cancellation into null so the caller can try the other
     * manager; no other exception is caught here.
     */
    private SVNAuthentication tryGetNextAuthentication(ISVNAuthenticationManager manager, String kind, String realm, SVNURL url) {
        try {
            return manager.getNextAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException ignored) {
            return null;
        } catch (SVNCancelException ignored) {
            return null;
        }
    }

    private SVNAuthentication tryGetFirstAuthentication(ISVNAuthenticationManager manager, String kind, String realm, SVNURL url) {
        try {
            return manager.getFirstAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException ignored) {
            return null;
        } catch (SVNCancelException ignored) {
            return null;
        }
    }

    public void acknowledgeAuthentication(boolean succeded, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) {
        // The outcome goes to the manager that supplied the last credentials, and it is dropped if
        // none has been asked yet.
        if (currentManager != null)
            currentManager.acknowledgeAuthentication(succeded, kind, realm, errorMessage, authentication);
    }

    public void acknowledgeTrustManager(TrustManager trustManager) {
        // getTrustManager never updates currentManager, so this may reach a different manager from
        // the one that supplied the trust manager.
        if (currentManager != null)
            currentManager.acknowledgeTrustManager(trustManager);
    }

    public boolean isAuthenticationForced() {
        return false;
    }

    public int getReadTimeout(SVNRepository svnRepository) {
        // A property that parses to a non-negative int wins. Otherwise the value is the
        // constructor seconds times 1000, computed in int, so readTimeout 600 gives 600000 ms.
        return readIntProperty(readTimeoutProperty, (int) readTimeout * 1000);
    }

    public int getConnectTimeout(SVNRepository repository) {
        return readIntProperty(connectTimeoutProperty, (int) connectTimeout * 1000);
    }

    /**
     * Unparsable or negative text yields the default, so "abc" and "-5" give defaultValue while
     * "0" gives 0. An unset property parses the default's own text.
     */
    private static int readIntProperty(String property, int defaultValue) {
        String prop = System.getProperty(property, Integer.toString(defaultValue));
        int i;
        try {
            i = Integer.parseInt(prop);
        } catch (NumberFormatException e) {
            i = -1;
        }
        if (i < 0)
            i = defaultValue;
        return i;
    }

    // Asks the primary manager first, then the fallback one.
    public boolean isSSLPassphrasePromtSupported() {
        // If the primary implements the interface, its answer is final even when it is false. The
        // fallback is consulted only when the primary does not implement it.
        if (primaryManager instanceof ISVNSSLPasspharsePromptSupport) {
            return ((ISVNSSLPasspharsePromptSupport) primaryManager).isSSLPassphrasePromtSupported();
        }
        if (fallbackManager instanceof ISVNSSLPasspharsePromptSupport) {
            return ((ISVNSSLPasspharsePromptSupport) fallbackManager).isSSLPassphrasePromtSupported();
        }
        return false;
    }
}
