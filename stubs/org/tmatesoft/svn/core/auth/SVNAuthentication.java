// Stands in for the SVN library's class SVNAuthentication.
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

/**
 * Credentials of one kind (see the kinds in {@link ISVNAuthenticationManager}) for a user.
 */
public class SVNAuthentication {

    private final String kind;
    private final String userName;
    private final boolean storageAllowed;
    private final SVNURL url;
    private final boolean partial;

    protected SVNAuthentication(String kind, String userName, boolean storageAllowed, SVNURL url, boolean partial) {
        this.kind = kind;
        this.userName = userName;
        this.storageAllowed = storageAllowed;
        this.url = url;
        this.partial = partial;
    }

    public String getKind() {
        return kind;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isStorageAllowed() {
        return storageAllowed;
    }

    /** The URL these credentials are meant for, or null for any. */
    public SVNURL getURL() {
        return url;
    }

    public boolean isPartial() {
        return partial;
    }

    @Override
    public String toString() {
        return kind + ":" + userName;
    }
}
