package org.tmatesoft.translator.sync2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncQueue;

/**
 * The sync side of a repository as the daemon sees it: a local Subversion repository with its Git
 * locations, or a mirror of a remote one. The daemon keeps one sync queue per directory.
 */
public interface RepositoryLocation {

    /** The directory that identifies the repository; the daemon keys its sync queues by it. */
    @NotNull
    File getDirectory();

    /** A new, not yet started, sync queue for this repository in the daemon. */
    @NotNull
    SyncQueue createQueueFor(@NotNull Daemon daemon);
}
