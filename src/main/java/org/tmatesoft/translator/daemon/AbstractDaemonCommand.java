/*
 * Base for commands that run inside the daemon process. It reaches the daemon's shared state
 * through the DaemonEnvironment it is built with. It opens the repository area for the current
 * platform and asks the daemon for the sync queue of a repository location. Looking up the daemon
 * executable for the repository root is guarded, so a runtime failure there is logged and gives
 * null.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.AbstractRepositoryProcess;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.RepositoryLocation;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractDaemonCommand extends AbstractRepositoryProcess {

  protected AbstractDaemonCommand(@NotNull DaemonEnvironment environment, @NotNull Arguments arguments) {
    super(environment, arguments);
  }

  @NotNull
  final AbstractRepository resolveArea() {
    // Called by getLocation on every use; nothing here caches the opened repository.
    return getRepositoryArea().openRepository(getPlatform());
  }

  @Nullable
  public VersionChecker getRepositoryDaemonFile() {
    try {
      // A missing executable and any RuntimeException thrown while resolving it both end as null,
      // so callers must handle the absent case.
      final File xxx = getDaemonOptions().resolveExecutable(getRepositoryRoot());
      if (xxx == null) {
        return null;
      }

      return new VersionChecker(xxx);
    } catch (RuntimeException e) {
      AppLogger.getLogger().info(e);
      return null;
    }
  }

  @NotNull
  protected Daemon getDaemonEnv() {
    // The cast depends on getEnvironment returning the DaemonEnvironment that the constructor
    // passed to super.
    return ((DaemonEnvironment) getEnvironment()).getDaemonContext();
  }

  @NotNull
  protected SyncQueue createConnectionFor(@NotNull RepositoryLocation location) {
    return getDaemonEnv().obtainSyncQueue(location);
  }

  /**
   * The sync side of the repository this command names: the one its daemon queue is made for.
   */
  @NotNull
  protected RepositoryLocation getLocation() {
    return resolveArea().getReader();
  }

  /**
   * Makes sure the repository's sync queue runs in this daemon, starting it when it does not.
   */
  protected void runDaemon(@NotNull RepositoryLocation location) {
    createConnectionFor(location);
  }

}
