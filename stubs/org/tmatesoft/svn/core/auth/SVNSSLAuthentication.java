// Stands in for the SVN library's class SVNSSLAuthentication.
package org.tmatesoft.svn.core.auth;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;

/**
 * A client certificate file and its password for https:// servers.
 */
public class SVNSSLAuthentication extends SVNAuthentication {

    private final File certificateFile;
    private final String password;

    public SVNSSLAuthentication(File certificateFile, String password, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.SSL, null, storageAllowed, url, partial);
        this.certificateFile = certificateFile;
        this.password = password;
    }

    public File getCertificateFile() {
        return certificateFile;
    }

    public String getPassword() {
        return password;
    }
}
