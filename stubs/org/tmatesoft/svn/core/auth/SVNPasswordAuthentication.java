// Stands in for the SVN library's class SVNPasswordAuthentication.
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

/**
 * User name and password for svn:// and http(s):// servers.
 */
public class SVNPasswordAuthentication extends SVNAuthentication {

    private final String password;

    public SVNPasswordAuthentication(String userName, String password, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.PASSWORD, userName, storageAllowed, url, partial);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
