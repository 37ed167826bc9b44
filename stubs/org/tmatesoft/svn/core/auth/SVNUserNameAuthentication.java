// Stands in for the SVN library's class SVNUserNameAuthentication.
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

/**
 * A bare user name, used as the author of commits to local repositories.
 */
public class SVNUserNameAuthentication extends SVNAuthentication {

    public SVNUserNameAuthentication(String userName, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.USERNAME, userName, storageAllowed, url, partial);
    }
}
