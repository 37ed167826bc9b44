/*
 * Starts a daemon from a shared daemon home instead of a single repository. It opens the home
 * named by the shared-daemon option, logs into the home's log directory, reads the home's config
 * file and prepares temp directories. It then hands the configured storage and the launch deadline
 * to the inherited launchDaemon.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.logging.Level;

import org.tmatesoft.translator.daemon2.DaemonConfig;
import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.util.TranslatorException;

public class SharedDaemon extends SubGitDaemon {
    /**
     * Like SubGitDaemon.main it ignores the run result.
     */
    public static void main(String[] args) {
        new SharedDaemon().run(args);
    }

    @Override
    protected int execute(DaemonLaunchArgs launchArgs) throws TranslatorException {
        getPlatform().setInteractive(launchArgs.hasConsole());

        DaemonHome home = DaemonHome.open(new File(launchArgs.getOptionValue(SubGitDaemon.sharedDaemonOption)));
        File directory = home.getDirectory();
        File logDir = home.getLogDir();
        File tmpDir = home.getTmpDir();
        String daemonName = "shared-daemon";
        Level level = Level.ALL;
        // Console logging gets the full level only with debug; otherwise null is passed, while the
        // file logger always records everything.
        AppLogger.configureConsoleLogger("shared-daemon", launchArgs.hasDebug() ? level : null);
        AppLogger.configureFileLogger("shared-daemon", logDir, level, true, true);
        AppLogger.getLogger().logSystemProperties();
        DaemonConfig config = new DaemonConfig(home.getConfigFile());

        // The executable is resolved against the home directory, and temp files go to the home's
        // tmp directory.
        getPlatform().prepareTempDirs(tmpDir, config.getStorage().resolveExecutable(directory));

        // Returns 0 once launchDaemon has started the daemon thread; launch failures reach the
        // caller as TranslatorException.
        launchDaemon(config.getStorage(), launchArgs.getLaunchDeadline());

        return 0;
    }

    @Override
    protected int execute(Arguments arguments) throws TranslatorException {
        // The cast relies on the inherited parseCommand building DaemonLaunchArgs for this
        // application.
        return execute((DaemonLaunchArgs) arguments);
    }
}
