// Stands in for the SVN library's class DefaultSVNRepositoryPool.
package org.tmatesoft.svn.core.wc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * A pool that keeps the sessions it made, gives each the pool's authentication manager, tunnel
 * provider and spool location, and reuses a session at the same URL on request.
 */
public class DefaultSVNRepositoryPool implements ISVNRepositoryPool {

    private final ISVNTunnelProvider tunnelProvider;
    private final List<SVNRepository> repositories = new ArrayList<SVNRepository>();
    private ISVNAuthenticationManager authManager;
    private File spoolLocation;

    public DefaultSVNRepositoryPool(ISVNAuthenticationManager authManager, ISVNTunnelProvider tunnelProvider) {
        this.authManager = authManager;
        this.tunnelProvider = tunnelProvider;
    }

    /** Directory where http(s) sessions of this pool spool responses. */
    public synchronized void setSpoolLocation(File location) {
        this.spoolLocation = location;
        for (SVNRepository repository : repositories) {
            if (repository instanceof DAVRepository) {
                ((DAVRepository) repository).setSpoolLocation(location);
            }
        }
    }

    public synchronized SVNRepository createRepository(SVNURL url, boolean mayReuse) throws SVNException {
        if (mayReuse) {
            for (SVNRepository repository : repositories) {
                // Reuse here needs an equal URL and may hand one session to any thread. The
                // library's pool instead reuses a session of the same protocol kept for the
                // calling thread, and moves it to the new URL with setLocation.
                if (repository.getLocation().equals(url)) {
                    return repository;
                }
            }
        }
        SVNRepository repository = SVNRepositoryFactory.create(url);
        repository.setAuthenticationManager(authManager);
        repository.setTunnelProvider(tunnelProvider);
        if (repository instanceof DAVRepository && spoolLocation != null) {
            ((DAVRepository) repository).setSpoolLocation(spoolLocation);
        }
        repositories.add(repository);
        return repository;
    }

    public synchronized void setAuthenticationManager(ISVNAuthenticationManager authManager) {
        this.authManager = authManager;
        for (SVNRepository repository : repositories) {
            repository.setAuthenticationManager(authManager);
        }
    }

    public synchronized void dispose() {
        for (SVNRepository repository : repositories) {
            repository.closeSession();
        }
        repositories.clear();
    }
}
