package com.bridge.core.lib.translation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;

/**
 * The SVN side of a translation context: the pool its SVN sessions come from, which carries the
 * authentication manager and tunnel provider.
 */
public class SvnAccess {

    @NotNull
    private final ISVNRepositoryPool repositoryPool;

    public SvnAccess(@Nullable ISVNTunnelProvider tunnelProvider) {
        this.repositoryPool = new DefaultSVNRepositoryPool(null, tunnelProvider);
    }

    @NotNull
    public ISVNRepositoryPool getRepositoryPool() {
        return repositoryPool;
    }

    public void dispose() {
        repositoryPool.dispose();
    }
}
