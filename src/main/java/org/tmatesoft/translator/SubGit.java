/*
 * Runs the command-line client: main sets up the environment, runs the inherited Application.run,
 * then flushes console streams, closes the logger, tears down the environment and exits with the
 * returned code. initialize registers each client command in one CommandRegistry, together with a
 * help factory built from that registry, and keeps a TranslatorContext for building tasks. A
 * parsed command has its console and logging configured, is turned into a task by the registry and
 * executed. For process commands that report isNotFinal, the logs are archived into the
 * repository's log directory and then deleted. Errors are routed by type to cancellation, command,
 * fatal or unexpected reporting.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.command.AdminCommand;
import org.tmatesoft.translator.command.ConfigureCommand;
import org.tmatesoft.translator.command.CredentialsOptions;
import org.tmatesoft.translator.command.FetchCommand2;
import org.tmatesoft.translator.command.FileProvider;
import org.tmatesoft.translator.command.HelpCommand;
import org.tmatesoft.translator.command.HelpCommandFactory;
import org.tmatesoft.translator.command.InstallCommand;
import org.tmatesoft.translator.command.OptionDefaults;
import org.tmatesoft.translator.command.ProcessCommand;
import org.tmatesoft.translator.command.ToolCommand;
import org.tmatesoft.translator.command.TranslatorContext;
import org.tmatesoft.translator.command.UninstallCommand;
import org.tmatesoft.translator.command.UnregisterCommand;
import org.tmatesoft.translator.command.ShutdownCommand;
import org.tmatesoft.translator.command.VersionCommand;
import org.tmatesoft.translator.daemon2.DaemonCommand;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Application;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.Task;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGit extends Application {
    /**
     * Holds every client command plus help; set in initialize and read when commands are parsed,
     * built and reported, so initialize must run first.
     */
    private CommandRegistry processFactory;
    /**
     * Passed to the registry whenever it builds a task; carries the environment and the help
     * factory.
     */
    private TranslatorContext executor;

    public static void main(String[] args) {

        SubGit git = new SubGit();
        git.getEnvironment().setUp();
        int exitCode;
        try {
            exitCode = runGit(git, args);
        } finally {
            git.getEnvironment().tearDown();
        }
        // Reached only when run returns; if run throws, teardown still happens but the exception
        // propagates without calling exit.
        exit(exitCode);
    }

    private static int runGit(SubGit git, String[] args) {
        try {
            return git.run(args);
        } finally {
            // Runs whether run returns or throws, and before main tears the environment down.
            git.getEnvironment().getConsole().flushStreams();
            AppLogger.getLogger().close();
        }
    }

    @Override
    protected void initialize() {
        processFactory = new CommandRegistry();
        processFactory.register(VersionCommand.runCallback());
        processFactory.register(ConfigureCommand.runCallback());
        processFactory.register(InstallCommand.runCallback());
        processFactory.register(OptionDefaults.runCallback());
        processFactory.register(UninstallCommand.runCallback());
        processFactory.register(AdminCommand.runCallback());
        processFactory.register(UnregisterCommand.runCallback());
        processFactory.register(ShutdownCommand.runCallback());
        processFactory.register(FetchCommand2.runCallback());
        processFactory.register(ToolCommand.runCallback());
        processFactory.register(DaemonCommand.runCallback());
        // The help factory receives the registry after every other command is registered, and is
        // then registered itself.
        HelpCommandFactory helpFactory = HelpCommand.createFactory(processFactory);
        processFactory.register(helpFactory);
        executor = new TranslatorContext(getEnvironment(), helpFactory);
    }

    @Override
    protected boolean isStandalone(String s) {
        // The trimmed token is compared with "--" plus the password option's long name and "-"
        // plus its short name; a match returns false. A null token or any other text defers to the
        // superclass.
        if (s != null) {
            List<String> list = new ArrayList<String>();

            if (CredentialsOptions.passwordOption.getLongName() != null) {
                list.add("--" + CredentialsOptions.passwordOption.getLongName());
            }

            if (CredentialsOptions.passwordOption.getShortName() != null) {
                list.add("-" + CredentialsOptions.passwordOption.getShortName());
            }

            if (list.contains(s.trim())) {
                return false;
            }
        }
        return super.isStandalone(s);
    }

    @Nullable
    protected AbstractCommand applySystemProperties(@NotNull CommandLine commandLine) throws TranslatorException {
        // Only registered command names are built; any other name raises a usage error.
        if (processFactory.hasCommand(commandLine.getCommand())) {
            return (AbstractCommand) processFactory.createCommand(commandLine);
        }
        throw createUsageError(commandLine);
    }

    protected int executeCommand(@NotNull AbstractCommand command) throws TranslatorException {
        // Interactivity, colour and loggers are configured before the task is created, so output
        // produced while building the task already goes to the configured loggers.
        setupCommand(command);
        Task task = createProcess(command);
        int exitCode = runProcess(task, command);
        AppLogger logger = AppLogger.getLogger();
        // Logs are archived and deleted only for ProcessCommand tasks whose isNotFinal is true;
        // other tasks keep their logs. An exception from runProcess skips this step.
        if (task instanceof ProcessCommand) {
            if (((ProcessCommand) task).isNotFinal()) {
                archiveCommandLogs(command, logger);
                logger.deleteLogs();
            }
        }
        return exitCode;
    }

    private void setupCommand(@NotNull AbstractCommand command) {
        getPlatform().setInteractive(command.hasConsole());
        getConsole().setColorEnabled(true);
        configureLogging(command);
    }

    private void configureLogging(AbstractCommand command) {
        String name = command.getName();
        if (name == null) {
            // A command without a name logs under "client-null".
            name = "null";
        }
        String loggerName = "client-" + name;
        Level level = Level.ALL;
        AppLogger.configureConsoleLogger(loggerName, command.hasDebug() ? level : null);
        // The file logger gets a null directory; getDefaultLogDir later falls back to the temp
        // directory when the logger reports none.
        AppLogger.configureFileLogger(loggerName, null, level, true, false);
    }

    private Task createProcess(AbstractCommand command) throws TranslatorException {
        return processFactory.executeCommand(executor, command);
    }

    private int runProcess(Task task, AbstractCommand command) throws TranslatorException {
        // A null task from the registry is reported as an unknown command; a task that completes
        // without throwing yields exit code 0.
        if (task != null) {
            task.execute();
            return 0;
        }
        throw createUnknownCommandError(command.getName());
    }

    @Override
    protected void reportParseFailure(@NotNull Throwable error, @NotNull CommandLine commandLine) {
        reportError(error, AppLogger.getLogger(), commandLine.getCommand());
    }

    protected void handleCommandError(@NotNull Throwable error, @NotNull AbstractCommand command) {
        reportError(error, AppLogger.getLogger(), command.getName());
    }

    private void reportError(Throwable error, AppLogger logger, String commandName) {
        // Checked in this order, and the first matching type wins; any throwable that is none of
        // the three named types is reported as unexpected.
        if (error instanceof CancelledException) {
            reportUsageError((CancelledException) error, logger);
        } else if (error instanceof CommandException) {
            reportCommandError((CommandException) error, commandName, logger);
        } else if (error instanceof TranslatorError) {
            reportFatalError((TranslatorError) error, logger);
        } else {
            reportUnexpectedError(error, commandName, logger);
        }
    }

    private void archiveCommandLogs(@NotNull AbstractCommand command, @NotNull AppLogger logger) {
        // Only FileProvider commands name a file; for any other command, or a null file, nothing
        // is archived.
        if (!(command instanceof FileProvider)) {
            return;
        }
        File file = ((FileProvider) command).getFile();
        if (file != null) {
            archiveLogFile(file, command, logger);
        }
    }

    private void archiveLogFile(@NotNull File file, @NotNull AbstractCommand command, @NotNull AppLogger logger) {
        BaseTranslator translator;
        try {
            // If the locator cannot resolve the file, it is treated as an SVN repository path, and
            // the logs go to that translator's logs directory.
            translator = RepositoryLocator.find(file);
        } catch (TranslatorException e) {
            translator = SvnRepository.forAbsolutePath(file);
        }
        logger.archiveLogs(translator.getLogsDirectory(), command.getName());
    }

    private void reportUsageError(CancelledException error, AppLogger logger) {
        logger.info(error);
    }

    private void reportCommandError(CommandException error, @Nullable String commandName, AppLogger logger) {
        // Command errors delete the session logs after logging them, whereas unexpected errors
        // archive them.
        logger.info(error);
        logger.deleteLogs();
        getConsole().printTranslatorError(error);
        String scriptName = ProductVersion.getInstance().getScriptName();
        // A known command name gets a per-command hint; with a script name of tool and the command
        // install this prints "Type 'tool help' or 'tool help install' for more information.",
        // where %1$s fills both script slots.
        if (commandName != null && processFactory.hasCommand(commandName)) {
            getConsole().printError("Type '%1$s help' or '%1$s help %2$s' for more information.", scriptName, commandName);
        } else {
            getConsole().printError("Type '%s help' for more information.", scriptName);
        }
    }

    private void reportFatalError(TranslatorError error, AppLogger logger) {
        logger.info(error);
        logger.deleteLogs();
        getConsole().printTranslatorError(error);
    }

    private void reportUnexpectedError(Throwable error, @Nullable String commandName, AppLogger logger) {
        logger.info(error);
        // The archive file that is returned is passed to the console, so the unexpected-error
        // message can point at the saved logs.
        File file = logger.archiveLogs(getDefaultLogDir(), commandName);
        getConsole().printUnexpectedError(error, file);
    }

    private File getDefaultLogDir() {
        // The file logger's directory, which outside a repository is the user's default one.
        File logsDirectory = AppLogger.getLogger().getLogsDirectory();
        // If the logger reports no directory, the java.io.tmpdir system property is used.
        return logsDirectory != null ? logsDirectory : new File(System.getProperty("java.io.tmpdir"));
    }

    @Override
    protected void reportCommandFailure(Throwable error, Arguments arguments) {
        // The cast relies on parseCommand returning an AbstractCommand from applySystemProperties.
        handleCommandError(error, (AbstractCommand) arguments);
    }

    @Override
    protected int execute(Arguments arguments) throws TranslatorException {
        return executeCommand((AbstractCommand) arguments);
    }

    @Override
    protected Arguments parseCommand(CommandLine commandLine) throws TranslatorException {
        return applySystemProperties(commandLine);
    }
}
