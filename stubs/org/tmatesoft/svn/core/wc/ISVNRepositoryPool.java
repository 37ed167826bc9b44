// Stands in for the SVN library's interface ISVNRepositoryPool.
package org.tmatesoft.svn.core.wc;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Hands out repository sessions that share one authentication manager.
 */
public interface ISVNRepositoryPool {

    /** A session at the URL; with mayReuse an open one of this pool may be returned. */
    SVNRepository createRepository(SVNURL url, boolean mayReuse) throws SVNException;

    void setAuthenticationManager(ISVNAuthenticationManager authManager);

    /** Closes every session of the pool. */
    void dispose();
}
