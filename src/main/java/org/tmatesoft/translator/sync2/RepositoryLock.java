/*
 * Takes the exclusive file lock for a repository's kit home, coordinating through a pid file that
 * a running daemon leaves there. openWithKit polls in 500 ms steps. It deletes a pid file whose
 * record is invalid or names a dead process, and in async mode it waits while a live one remains;
 * then it tries the lock. Once 2000 ms of waiting is reached, it hands control to a
 * LockTimeoutHandler and returns null. The returned object only holds the lock until release is
 * called.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.SharedFileLock;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLock {

  /**
   * The total wait allowed across both kinds of wait together; at 500 ms per step, the fourth
   * sleep reaches it.
   */
  private static final long TIMEOUT_MS = 1000 * 2;

  private final SharedFileLock lock;

  public static @Nullable RepositoryLock open(@NotNull AbstractRepository repository,
                                              boolean async,
                                              @NotNull CancellationCheck cancellationCheck,
                                              LockTimeoutHandler timeoutHandler
  ) throws TranslatorException {
    return openWithKit(repository, async, repository.createRepositoryKit(), cancellationCheck, timeoutHandler);
  }

  @Nullable
  public static RepositoryLock openWithKit(@NotNull AbstractRepository repository,
                                           boolean async,
                                           @NotNull JvmConfig kit,
                                           @NotNull CancellationCheck cancellationCheck,
                                           LockTimeoutHandler timeoutHandler) throws TranslatorException {
    PidFile pidFile = new PidFile(kit.getHome());
    // Shared by the pid-file wait and the lock wait, so time spent in one counts toward the other.
    long millis = 0;
    SharedFileLock lock = null;
    while (lock == null) {
      cancellationCheck.checkCancelled();
      DaemonInfo info = pidFile.readDaemonInfo();
      AppLogger.getLogger().info("Daemon info %s from file '%s'", info, pidFile.getPidFile());
      // A pid file that can't be parsed, or that names a process no longer running, is treated as
      // stale and deleted before locking.
      if (info.isValid()) {
        if (!repository.getContext().isRunning(info.getPid())) {
          pidFile.deletePidFile();
        }
      } else {
        pidFile.deletePidFile();
      }
      // In async mode, a pid file that is still readable means a live process holds the
      // repository, so the lock is not attempted.
      if (async && pidFile.isPidFileReadable()) {
        cancellationCheck.checkCancelled();
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          AppLogger.getLogger().info(e);
        }
        millis += 500;
        if (millis >= TIMEOUT_MS) {
          // The method returns null here even when the handler does not throw, as with
          // repositoryTimeoutHandler after a kill, so callers must handle null.
          timeoutHandler.onProcessTimeout(repository.getRootDir(), info, pidFile, repository.getContext());
          return null;
        }
        continue;
      }
      lock = pidFile.tryGetLock();
      // A pid file may appear between the check above and tryGetLock; in async mode the lock is
      // then released and the loop retries.
      boolean lockInvalid = async && lock != null && pidFile.isPidFileReadable();
      if (lockInvalid) {
        if (!lock.release()) {
          AppLogger.getLogger().info("Failed to release exclusive lock");
        }
        lock = null;
      }
      if (lock == null) {
        cancellationCheck.checkCancelled();
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          AppLogger.getLogger().info(e);
        }
        millis += 500;
        if (millis >= TIMEOUT_MS) {
          timeoutHandler.onLockTimeout(repository.getRootDir(), repository.getContext());
          return null;
        }
      }
    }
    return new RepositoryLock(lock);
  }

  private RepositoryLock(@NotNull SharedFileLock lock) {
    this.lock = lock;
  }

  /**
   * Returns false, after logging, when the underlying lock was not released.
   */
  public boolean release() {
    boolean released = lock.release();
    if (!released) {
      AppLogger.getLogger().info("Failed to release exclusive lock");
    }
    return released;
  }

  /**
   * Fails with an error that asks the user to stop the running process
   * or to remove the pid file.
   */
  public static LockTimeoutHandler processTimeoutHandler = new LockTimeoutHandler() {
    @Override
    public void onProcessTimeout(@NotNull File repositoryDir,
                                 @NotNull DaemonInfo info,
                                 @NotNull PidFile pidFile,
                                 @NotNull PlatformEnvironment environment) throws TranslatorException {
      throw TranslatorException.create("Time out waiting for running '%s' process (pid = %s) to terminate.\n\nPlease, terminate the process manually and then repeat the operation\nor delete '%s' file to force operation to run.", ProductVersion.getInstance().getScriptName(), info.getPid(), pidFile.getPidFile());
    }

    @Override
    public void onLockTimeout(@NotNull File repositoryDir,
                              @NotNull PlatformEnvironment environment) throws TranslatorException {
      throw TranslatorException.create("Time out locking repository at '%s'.\n\nPlease make sure that no other %s process is running now on this repository\nand then repeat the operation.", repositoryDir, ProductVersion.getInstance().getScriptName());
    }
  };

  /**
   * Tries to stop the process named in a valid pid file and then deletes the pid file;
   * fails if the process cannot be stopped.
   */
  public static LockTimeoutHandler repositoryTimeoutHandler = new LockTimeoutHandler() {
    @Override
    public void onProcessTimeout(@NotNull File repositoryDir,
                                 @NotNull DaemonInfo info,
                                 @NotNull PidFile pidFile,
                                 @NotNull PlatformEnvironment environment) throws TranslatorException {
      // An invalid pid record leaves nothing to kill, so the handler returns without action and
      // openWithKit returns null.
      if (info.isValid()) {
        if (!environment.kill(info.getPid())) {
          throw TranslatorException.create("Unable to kill process (pid = %s) that works with the repository at '%s'.\n\nPlease, terminate it manually and then repeat the operation.", info.getPid(), repositoryDir);
        }
        pidFile.deletePidFile();
      }
    }
    @Override
    public void onLockTimeout(@NotNull File repositoryDir,
                              @NotNull PlatformEnvironment environment) throws TranslatorException {
      // Lock timeouts raise the same error as processTimeoutHandler.
      processTimeoutHandler.onLockTimeout(repositoryDir, environment);
    }
  };

}
