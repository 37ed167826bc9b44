// Stands in for the SVN library's interface ISVNAuthStoreHandler.
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.auth.SVNAuthentication;

/**
 * Decides whether secrets may be stored unencrypted in the credentials cache.
 */
public interface ISVNAuthStoreHandler {

    boolean canStorePlainTextPasswords(String realm, SVNAuthentication auth);

    boolean canStorePlainTextPassphrases(String realm, SVNAuthentication auth);
}
