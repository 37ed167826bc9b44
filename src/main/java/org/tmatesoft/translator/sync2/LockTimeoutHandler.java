/*
 * Callbacks that a lock-acquiring loop invokes when it stops waiting: onProcessTimeout when a live
 * process recorded in the pid file keeps it in place, onLockTimeout when the file lock itself
 * cannot be taken.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

public interface LockTimeoutHandler {

  void onProcessTimeout(@NotNull File repositoryDir,
                        @NotNull DaemonInfo info,
                        @NotNull PidFile pidFile,
                        @NotNull PlatformEnvironment environment) throws TranslatorException;

  void onLockTimeout(@NotNull File repositoryDir,
                     @NotNull PlatformEnvironment environment) throws TranslatorException;

}
