/*
 * Starts the shared daemon while holding the home's lock. It first runs the runner's shutdown with
 * a 30 second timeout and continues only when that returns true. It then reports starting,
 * installs the platform binaries into the lib directory and reports the pid. Any Throwable is
 * reported to the listener as an interruption or a failure and rethrown wrapped. The lock is
 * released in every case.
 */
package org.tmatesoft.translator.daemon2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.command.BinaryInstallListener;
import org.tmatesoft.translator.command.IgnoreMatcher;
import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.command.ShutdownReporter;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.daemon.StartDaemonCommand;
import org.tmatesoft.translator.process.SharedFileLock;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class StartSubcommand extends DaemonSubcommand {

    public StartSubcommand(DaemonCommand command) {
        super(command);
    }

    @Override
    public boolean isBackground() {
        // Makes DaemonCommand create the home directory and a default config before execute runs.
        return true;
    }

    @Override
    public void execute() throws TranslatorException {

        StartDaemonCommand command = createRunner();
        DaemonStartListener listener = createListener();

        SharedFileLock lock = acquireLock();
        try{
            // A false result ends execution here, with no message from the listener.
            boolean started = command.shutdown(true, 30000L, createWaiter());
            if (!started)
                return;

            listener.onStarting();
            // A second listener instance is passed, so its headerPrinted flag is separate from the
            // one in listener. The boolean result is not checked.
            installBinaries(getConfig().getStorage(), createListener());
            listener.onStarted(command.buildStartRequest().getPid());
        } catch (Throwable e) {
            handleStartFailure(e, listener);
        } finally {
            lock.release();
        }
    }

    private RevisionListener createWaiter() {
        return new ShutdownReporter(getCommand().getConsole(), true, false, "background shared daemon process");
    }

    private DaemonStartListener createListener() {
        return new ConsoleDaemonListener(getCommand().getConsole());
    }

    /**
     * Returns true without installing when the config names no executable location. Returns false
     * when that location is not the home's lib directory, or when forEnvironment gives no matcher.
     */
    private boolean installBinaries(@NotNull JvmConfig config, @NotNull BinaryInstallListener listener) {

        File executable = config.resolveExecutable(getDaemonHome().getDirectory());
        if (executable == null)
            return true;

        File libDir = getDaemonHome().getLibDir();

        // Absolute paths are compared, so the binaries are installed only when the configured
        // executable location is exactly the home's lib directory.
        if (!libDir.getAbsolutePath().equals(executable.getAbsolutePath()))
            return false;

        IgnoreMatcher platformMatcher = IgnoreMatcher.forEnvironment(getCommand().getPlatform());
        if (platformMatcher == null)
            return false;

        // Built from the files already in the lib directory; null means no earlier install is
        // recognized there.
        IgnoreMatcher oldMatcher = IgnoreMatcher.forFile(executable);

        boolean hasOldVersion = oldMatcher != null;

        ProductVersion platformVersion = platformMatcher.getVersion();
        ProductVersion oldVersion = oldMatcher == null ? null : oldMatcher.getVersion();

        boolean installed = platformMatcher.installBinaries(executable);
        if (installed) {
            // An upgrade is reported only when an old version is known and compares lower. For
            // example, old 1.1 against new 1.2 gives a result below 0, so the upgrade message is
            // printed; an equal or newer old version gives the install message.
            if (oldVersion == null || oldVersion.compareVersions(platformVersion) >= 0 || !hasOldVersion)
                listener.binariesInstalled(platformVersion);
            else
                listener.binariesUpgraded(oldVersion, platformVersion);
        }

        return installed;
    }

    private void handleStartFailure(Throwable error, DaemonStartListener listener) throws TranslatorException {
        // CancelledException is reported as an interruption and every other error as a failure; in
        // both cases the error is rethrown wrapped.
        if (error instanceof CancelledException) {
            listener.onInterrupted();
        } else {
            listener.onFailed();
        }
        throw TranslatorException.wrap(error);
    }

}
