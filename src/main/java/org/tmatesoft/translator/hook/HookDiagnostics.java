/*
 * Runs a diagnostic hook that tests starting and connecting to the daemon for a repository. By
 * default it logs to a file, installs the product into the target repository when its translator
 * home is not current, prepares temp directories, and then runs the connection test the requested
 * number of times. It deletes the repository afterwards only if this run created it. With the
 * start option it runs the base hook flow instead, which builds its packet through
 * buildCommandPacket, and then waits for the daemon home path to disappear. The noop option
 * returns at once. testRepository must be set before the repository area is requested, because
 * createRepositoryArea throws while it is null.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.logging.Level;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.repository.SvnTranslatorRepository;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class HookDiagnostics extends HookBase {

    private static final int DEFAULT_TIMES = 8;
    private static final int DEFAULT_WAIT_MINUTES = 30;
    /**
     * Serves both as the command spec name and as the command name of the packet built in start
     * mode.
     */
    public static final String HOOK_NAME = "test";

    static final Option REPOSITORY_OPTION = Option.create("repository", null, true,
            false);
    static final Option TIMES_OPTION = Option.create("times", null, true,
            false);
    static final Option WAIT_OPTION = Option.create("wait", null, true,
            false);
    static final Option NOOP_OPTION = Option.create("noop", null, false,
            false);
    private static final Option START_OPTION = Option.create("start", null, false,
            false);

    /*
* NOTE: THIS MUST BE FILLED WITH ALL OPTIONS USED IN THE HOOK DIAGNOSTICS.
*/
    static final CommandSpec OPTIONS =
            new CommandSpecBuilder().setName(HOOK_NAME).addOption(REPOSITORY_OPTION).addOption(TIMES_OPTION).addOption(WAIT_OPTION).addOption(NOOP_OPTION).addOption(START_OPTION).build();

    @NotNull
    public static Tool createDescriptor() {
        // Binds the option spec to DiagnosticsArguments for parsing and to this class for
        // execution.
        return ReflectiveCommandDescriptor.create(OPTIONS, DiagnosticsArguments.class, HookDiagnostics.class);
    }

    /**
     * Set from the repository option in execute and read by createRepositoryArea, which every
     * repository area lookup here goes through.
     */
    private File testRepository = null;
    /**
     * Set only when createRepository2 runs an install; it decides whether the finally block
     * deletes the repository.
     */
    private boolean repositoryCreated = false;

    public HookDiagnostics(@NotNull ProcessContext ctx, @NotNull DiagnosticsArguments args) {
        super(ctx, args);
    }

    public void execute() {
        if (((DiagnosticsArguments) getArguments()).hasOption(NOOP_OPTION)) {
            // just exit without any action
            return;
        }

        if (((DiagnosticsArguments) getArguments()).hasOption(START_OPTION)) {
            // Must be assigned before super.execute, since the base flow may resolve the
            // repository area, which fails while this is null.
            testRepository = ((DiagnosticsArguments) getArguments()).getRepositoryPath();
            super.execute();
            // A runtime failure while waiting is printed and not propagated, so start mode still
            // returns normally.
            try {
                waitForDaemonShutdown(getDaemonOptions().getHome());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return;
        }

        // Logs at level ALL into the current working directory.
        AppLogger.configureFileLogger("test-hook", new File("").getAbsoluteFile(), Level.ALL, true, false);
        testRepository = ((DiagnosticsArguments) getArguments()).getRepositoryPath();
        // Runs before the daemon options and temp directories are read, because both are derived
        // from the repository area.
        createRepository2();
        final JvmConfig jvmConfig = getDaemonOptions();

        getPlatform().prepareTempDirs(getRepositoryArea().getRuntimeDirectory(), jvmConfig.resolveExecutable(getRepositoryRoot()));
        try {
            runDaemonLaunchTests();
        } finally {
            // A repository that existed before this run is never removed; one that was installed
            // here is deleted even when a test throws.
            if (repositoryCreated)
                SVNFileUtil.deleteAll(testRepository, true);
        }
    }

    @SneakyThrows
    private void createRepository2() {
        SvnTranslatorRepository repository = SvnTranslatorRepository.open(getRepositoryArea(), getPlatform());

        // An already current home keeps repositoryCreated false, so the repository survives
        // cleanup.
        if (repository.isHomeCurrent())
            return;

        repositoryCreated = true;
        repository.backupFile(FileOperation.NO_OP);

        getConsole().println2("New Subversion repository created at '%s'", getRepositoryRoot());

        final String[] args = new String[] {"install", getRepositoryRoot().getAbsolutePath()};
        // Installs by running the main program with the arguments install and the repository root;
        // a nonzero exit code becomes a TranslatorException, thrown unchecked through
        // @SneakyThrows.
        if (new SubGit().run(args) != 0)
            throw TranslatorException.create("Failed to install %s into repository %s",
                    ProductVersion.getInstance().getProgramName(), getRepositoryRoot());
    }

    private void runDaemonLaunchTests() {
        // The count is re-read from the arguments on each pass; with the default of 8, the tests
        // are numbered 0 through 7.
        for (int test = 0; test < ((DiagnosticsArguments) getArguments()).getTimes(); test++) {
            getConsole().println2("Running daemon launch test #%s with timeout %s minutes", test, ((DiagnosticsArguments) getArguments()).getWaitMinutes());
            // The wait is passed in milliseconds, 1,800,000 with the default of 30 minutes.
            getDaemonClient().testConnection(getConsole(),  ((DiagnosticsArguments) getArguments()).getWaitMillis());
        }
    }

    @NotNull
    protected Packet buildCommandPacket() throws TranslatorException {
        // Only start mode talks to the daemon; the packet carries just the command name and no
        // arguments.
        if (!((DiagnosticsArguments) getArguments()).hasOption(START_OPTION))
            throw TranslatorException.create("Hook diagnostics doesn't send packets to daemon");

        final CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommand(HOOK_NAME);
        return Packet.fromRequest(builder.build());
    }

    protected void handleErrorReport(@NotNull ChangeSet errors) throws TranslatorException {
        // Always throws, so nothing in this hook relies on error reports.
        throw TranslatorException.create("Hook diagnostics doesn't check error report");
    }

    @NotNull
    @SneakyThrows
    protected SvnRepository createRepositoryArea() {
        if (testRepository == null)
            throw TranslatorException.create("Test repository is not generated");
        return SvnRepository.forPath(testRepository);
    }

    /**
     * Polls every 10 ms for up to 30,000 ms, at most 3,000 checks. elapsed counts sleep periods
     * rather than clock time, and an interrupt is logged but does not end the loop. A file still
     * present at the end is only logged.
     */
    private static void waitForDaemonShutdown(File pidFile) {
        long elapsed = 0;
        long period = 10;
        long max = 30 * 1000;

        while(pidFile.exists() && elapsed < max) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                AppLogger.getLogger().info(e, e.getMessage());
            }
            elapsed += period;
        }

        if (pidFile.exists()) {
            AppLogger.getLogger().info("Daemon failed to shut down in 30 seconds, pid file still exists: %s", pidFile);
        }
    }

    @Override
    protected BaseTranslator detectRepositoryArea() {
        // The repository is always the test path from the arguments, never one detected from the
        // environment.
        return createRepositoryArea();
    }    
}
