/*
 * Adapts a SvnTranslatorRepository and its LaunchConfiguration to the daemon's RepositoryLocation
 * contract: the repository root serves as the location's directory, and the daemon gets a
 * SyncWorker bound to this object. sync walks each branch location listed for the configuration in
 * turn, and updateLocations hands ref updates to each of them. Both methods ask the context for
 * the branch list anew on each call, so they see whatever branches the configuration lists at that
 * moment.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.PushPolicy;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncQueue;
import org.tmatesoft.translator.daemon.SyncWorker;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.sync2.RepositoryLocation;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositorySync implements RepositoryLocation {

    @NotNull public static RepositorySync create(@NotNull SvnTranslatorRepository context,
                                                 @NotNull LaunchConfiguration config)
    {
        return new RepositorySync(context, config);
    }

    @NotNull private final SvnTranslatorRepository context;
    @NotNull private final LaunchConfiguration config;

    private RepositorySync(@NotNull SvnTranslatorRepository context, @NotNull LaunchConfiguration config) {
        this.context = context;
        this.config = config;
    }

    @NotNull
    public SvnTranslatorRepository getContext() {
        return context;
    }

    @NotNull
    public LaunchConfiguration getConfig() {
        return config;
    }

    @NotNull
    public BaseTranslator getBaseTranslator() {
        // The repository's layout is what serves as its BaseTranslator.
        return context.getLayout();
    }

    @NotNull
    public File getRootDir() {
        return context.getRootDir();
    }

    /** The Subversion repository's root: the daemon keeps one queue for it. */
    @NotNull
    @Override
    public File getDirectory() {
        return getRootDir();
    }

    @NotNull
    @Override
    public SyncQueue createQueueFor(@NotNull Daemon daemon) {
        // Each call returns a new SyncWorker holding the daemon and this location.
        return new SyncWorker(daemon, this);
    }

    /**
     * Branches are synced one after another in listing order, and the first failure ends the loop,
     * so later branches stay unsynced for this call. Per-branch and total durations are logged in
     * milliseconds.
     */
    public void sync(@NotNull SyncListener listener) throws TranslatorException {
        AppLogger.getLogger().info("Repository sync started.");
        final long start = System.currentTimeMillis();
        for (GitLocation branch : context.listBranches(config)) {
            final long syncStart = System.currentTimeMillis();
            try {
                // Uses PushPolicy.CHECK_FAIL_SAFE_MODE and CancellationCheck.NONE, so this sync
                // cannot be stopped through a cancellation check.
                branch.sync(PushPolicy.CHECK_FAIL_SAFE_MODE, false, null,
                        listener,
                        CancellationCheck.NONE);

                final long syncTime = System.currentTimeMillis() - syncStart;
                AppLogger.getLogger().info("Location '%s' sync completed, sync took %s ms.", branch.getGitPath(), syncTime);
            } catch (Throwable e) {
                // Catches any Throwable, errors included: the failure is first recorded on a task
                // for this branch and reported, then rethrown wrapped as a TranslatorException,
                // which aborts the whole repository sync.
                branch.createTask().setFailure(e).reportState();
                throw TranslatorException.wrap(e);
            }
        }
        final long syncTime = System.currentTimeMillis() - start;
        AppLogger.getLogger().info("Repository sync completed, sync took %s ms.", syncTime);
    }

    public void updateLocations(@NotNull List refs) {

        // The same full refs list goes to every branch; no filtering happens here.
        for (GitLocation branch : context.listBranches(config)) {
            branch.checkRefUpdates(refs);
        }
    }
}
