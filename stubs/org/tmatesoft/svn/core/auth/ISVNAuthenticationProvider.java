// Stands in for the SVN library's interface ISVNAuthenticationProvider.
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Asks the user (or another source) for credentials when the stored ones are missing or refused.
 */
public interface ISVNAuthenticationProvider {

    /**
     * Returns credentials of the kind for the URL and realm, or null when there are none; the
     * error message and previous credentials describe the last refusal, if any.
     */
    SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm, SVNErrorMessage errorMessage,
                                                  SVNAuthentication previousAuth, boolean authMayBeStored);
}
