// Stands in for the SVN library's interface ISVNAuthenticationManager.
package org.tmatesoft.svn.core.auth;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Hands out credentials for repository connections, one kind at a time, and learns which of them
 * worked.
 */
public interface ISVNAuthenticationManager {

    /** User name and password. */
    String PASSWORD = "svn.simple";
    /** SSH credentials. */
    String SSH = "svn.ssh";
    /** Client certificate. */
    String SSL = "svn.ssl.client-passphrase";
    /** Bare user name. */
    String USERNAME = "svn.username";

    void setAuthenticationProvider(ISVNAuthenticationProvider provider);

    ISVNProxyManager getProxyManager(SVNURL url);

    TrustManager getTrustManager(SVNURL url);

    /** The first credentials of the kind, or null; may throw SVNAuthenticationException when none exist. */
    SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException;

    /** The next credentials after a refusal, or null; may throw SVNAuthenticationException when none remain. */
    SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException;

    void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication);

    void acknowledgeTrustManager(TrustManager manager);

    boolean isAuthenticationForced();

    /** Read timeout in milliseconds. */
    int getReadTimeout(SVNRepository repository);

    /** Connect timeout in milliseconds. */
    int getConnectTimeout(SVNRepository repository);
}
