/*
 * Runs one hook invocation. execute resolves the repository root and launch configuration, sets up
 * file logging and temp directories, then calls doExecute. doExecute checks the installed format,
 * consults any stored error report, sends a command packet to the daemon and validates the reply.
 * Each failure kind goes to its own console handler and is then rethrown; throwables that are not
 * translator exceptions are wrapped first. Subclasses supply the command packet and decide how an
 * error report stops the hook. The error report and the daemon client are loaded lazily and kept
 * on the instance.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.AbstractRepositoryProcess;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;
import org.tmatesoft.translator.sync2.RepositoryFormat;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.ErrorReportException;
import org.tmatesoft.translator.util.InvalidSvnConfigException;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorMessageException;

public abstract class HookBase extends AbstractRepositoryProcess
{

    /**
     * A null value means no report has been read yet or none was found, so getErrorReport keeps
     * re-reading the data directory until a report exists.
     */
    private ChangeSet errorReport;

    /**
     * Created on first use and reused for both the exchange and the response check, so both act on
     * one client.
     */
    private DaemonClient daemonClient;

    protected HookBase(@NotNull ProcessContext environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @Nullable
    private String getHookName() {
        return getArguments().getName();
    }

    @Override
    @SneakyThrows
    public void execute() {
        // Both variables are declared outside the try so the generic error handler can report
        // whatever was resolved before the failure; null means that step never finished.
        File repositoryRoot = null;
        LaunchConfiguration config = null;

        try {
            repositoryRoot = getRepositoryRoot();
            config = getRepositoryOptions();

            configureHookProcess(repositoryRoot, config);

            // Logging and temp directories are set up before doExecute, so everything the hook
            // does afterwards goes to the hook log.
            doExecute();
        } catch (ConfigException e) {
            handleInvalidGitConfigError(e);
            // Each handler only prints and logs; the rethrow keeps the invocation failing after
            // the message is shown.
            throw e;
        } catch (InvalidSvnConfigException e) {
            handleInvalidSvnConfigError(e);
            throw e;
        } catch (ErrorReportException e) {
            handleErrorReportException(e);
            throw e;
        } catch (CommandException e) {
            handleCommandLineError(e);
            throw e;
        } catch (TranslatorMessageException e) {
            handleWarning(e);
            throw e;
        } catch (TranslatorException e) {
            handleError(e, repositoryRoot, config);
            throw e;
        } catch (Throwable th) {
            handleError(th, repositoryRoot, config);
            // Non-translator failures get the generic failure report and are then wrapped into a
            // TranslatorException for the caller.
            throw TranslatorException.wrap(th);
        }
    }

    protected void configureHookProcess(File repositoryRoot, LaunchConfiguration config) {
        File logsDirectory = config.getWorkDirectory();
        // The log name is the hook name plus "-hook", for example "pre-receive-hook", and it is
        // written at every level into the configured work directory.
        AppLogger.configureFileLogger(getHookName() + "-hook", logsDirectory, Level.ALL, true, true);
        getPlatform().prepareTempDirs(getRepositoryArea().getRuntimeDirectory(), config.getLocation().resolveExecutable(repositoryRoot));
    }

    protected void doExecute() throws TranslatorException {
        checkRepositoryFormatConsistency(getRepositoryArea());

        // A report found here is cached. If none exists yet, the second call after the exchange
        // reads the data directory again and so also picks up a report written during the
        // exchange.
        handleErrorReport();
        // If an error report closes either side, the hook returns without contacting the daemon.
        if (!isTranslationEnabled()) {
            AppLogger.getLogger().info("Translation disabled, exiting.");
            return;
        }

        Packet request = buildCommandPacket();
        ConsoleMessageRelay relay = new ConsoleMessageRelay(getConsole());
        Packet response = getDaemonClient().exchange(request, relay);

        handleErrorReport();
        // Runs after the second report check, so a report that makes the subclass throw takes
        // precedence over a bad response.
        getDaemonClient().checkResponse(request, response);
    }

    /**
     * With no error report this returns true. With a report it needs both sides writable; for
     * example, Git writable and Svn not gives false.
     */
    protected boolean isTranslationEnabled() {
        if (getErrorReport() != null) {
            boolean gitEnabled = getErrorReport().isGitWritable();
            boolean svnEnabled = getErrorReport().isSvnWritable();
            AppLogger.getLogger().info("Error report found; Git open: %s; Svn open: %s", gitEnabled, svnEnabled);
            return gitEnabled && svnEnabled;
        }
        return true;
    }

    /**
     * Compares the format recorded in the format file with the format of the product version
     * installed in the lib directory. If no version can be read from that directory, the check is
     * skipped; a mismatch throws and asks for a reinstall.
     */
    private void checkRepositoryFormatConsistency(@NotNull BaseTranslator target) throws TranslatorException {
        File repositoryFormat = target.getFormatFile();
        File repositoryMarker = target.getLibDir();

        RepositoryFormat expected = RepositoryFormat.read(repositoryFormat);
        ProductVersion actualProductVersion = ProductVersion.readFromDirectory(repositoryMarker);
        if (actualProductVersion == null) {
            return;
        }
        RepositoryFormat actual = actualProductVersion.getRepositoryFormatObject();

        if (!actual.equals(expected)) {
            ProductVersion expectedProductVersion = ProductVersion.getInstance();
            throw TranslatorException.create("%s installation is inconsistent. Please, reinstall %s into repository at '%s'.", expectedProductVersion.getReadableName(), expectedProductVersion.getReadableName(), target.getRootDirectory());
        }
    }

    /**
     * Archiving the logs is best effort: any failure is only logged, and the console message is
     * still printed with a null archive.
     */
    private void handleInvalidGitConfigError(@NotNull ConfigException error) {
        AppLogger.getLogger().info(error);
        String message = ConsoleReporter.formatErrorChain(error);
        File configFile = error.getDirectory();

        File logsArchive = null;
        try {
            logsArchive = createFallbackLogsArchive(error);
        } catch (Throwable th) {
            AppLogger.getLogger().info(th);
        }

        getConsole().printInvalidGitConfig(configFile, logsArchive, message);
    }

    /**
     * Used when the failure happened before configureHookProcess set up a file logger. The logs
     * directory is then taken from the Git directory in the error, and logging is configured there
     * before the logs are archived.
     */
    private File createFallbackLogsArchive(ConfigException error) {
        File logsDirectory = AppLogger.getLogger().getLogsDirectory();
        if (logsDirectory == null) {
            logsDirectory = GitRepositoryLayout.forGitDir(error.getDirectory()).getLogsDir();
            AppLogger.configureFileLogger(getHookName() + "-hook", logsDirectory, Level.ALL, true, true);
        }

        return AppLogger.getLogger().archiveLogs(logsDirectory, getHookName());
    }

    private void handleInvalidSvnConfigError(@NotNull InvalidSvnConfigException error) {
        AppLogger.getLogger().info(error);
        String message = ConsoleReporter.formatErrorChain(error);
        File configFile = error.getDirectory();

        File logsArchive = null;
        try {
            logsArchive = createFallbackLogsArchive(error);
        } catch (Throwable th) {
            AppLogger.getLogger().info(th);
        }

        getConsole().printInvalidSvnConfig(configFile, logsArchive, message);
    }

    /**
     * Same fallback for an Svn configuration error. The directory is first resolved through
     * RepositoryLocator; if that throws, it is opened directly as an Svn repository path.
     */
    private File createFallbackLogsArchive(InvalidSvnConfigException error) {
        File logsDirectory = AppLogger.getLogger().getLogsDirectory();
        if (logsDirectory == null) {
            File directory = error.getDirectory();

            BaseTranslator target;
            try {
                if (false) {
                    throw (TranslatorException) null;
                }
                target = RepositoryLocator.find(directory);
            } catch (TranslatorException e) {
                target = SvnRepository.forAbsolutePath(directory);
            }

            logsDirectory = target.getLogsDirectory();
            AppLogger.configureFileLogger(getHookName() + "-hook", logsDirectory, Level.ALL, true, true);
        }

        return AppLogger.getLogger().archiveLogs(logsDirectory, getHookName());
    }

    /**
     * Unlike the other handlers, this one prints the report without logging the exception.
     */
    protected void handleErrorReportException(@NotNull ErrorReportException error) {
        ((ProcessContext) getEnvironment()).getConsole().printErrorReport(error.getRepositoryRoot(), error.getErrorReport());
    }

    private void handleCommandLineError(@NotNull CommandException error) {
        AppLogger.getLogger().info(error);
        getConsole().printError("Failed to start %s hook", getHookName());
        String message = ConsoleReporter.formatErrorChain(error);
        getConsole().printError(message);
    }

    private void handleWarning(TranslatorMessageException error) {
        AppLogger.getLogger().info(error);
        getConsole().printError(error.getMessage());
    }

    /**
     * When execute failed before the root or configuration was resolved, each is fetched again
     * here. A second failure is only logged, and printFailure then receives null for that value.
     */
    private void handleError(@NotNull Throwable error, @Nullable File repositoryRoot, @Nullable LaunchConfiguration config) {
        AppLogger.getLogger().info(error);

        if (repositoryRoot == null) {
            try {
                if (false) {
                    throw (TranslatorException) null;
                }
                repositoryRoot = getRepositoryRoot();
            } catch (TranslatorException e) {
                AppLogger.getLogger().info(e);
            }
        }

        if (config == null) {
            try {
                if (false) {
                    throw (TranslatorException) null;
                }
                config = getRepositoryOptions();
            } catch (TranslatorException e) {
                AppLogger.getLogger().info(e);
            }
        }

        String message = ConsoleReporter.formatErrorChain(error);
        getConsole().printFailure(repositoryRoot, config, message);
    }

    @NotNull
    protected abstract Packet buildCommandPacket() throws TranslatorException;

    protected abstract void handleErrorReport(@NotNull ChangeSet errorReport) throws TranslatorException;

    /**
     * Each call opens a new repository object; callers do not share one instance.
     */
    protected AbstractRepository createRepository() {
        return getRepositoryArea().openRepository(getPlatform());
    }

    /**
     * Any failure while reading violations is logged and yields null. An empty or null violation
     * list also yields null, so no registration message is shown.
     */
    @Nullable
    protected String getLicenseViolationsMessage() {
        try {
            List violations = readLicenseViolations();
            if (violations == null || violations.isEmpty()) {
                return null;
            }
            return ConsoleReporter.buildRegistrationMessage(violations);
        } catch (Throwable th) {
            AppLogger.getLogger().info(th, "License check failed");
            return null;
        }
    }

    protected List readLicenseViolations() {
        return createRepository().createLock().getViolations();
    }

    /**
     * The subclass hook is called only when a report exists.
     */
    private void handleErrorReport() throws TranslatorException {
        ChangeSet report = getErrorReport();
        if (report != null) {
            handleErrorReport(report);
        }
    }

    @Nullable
    protected ChangeSet getErrorReport() {
        if (errorReport == null) {
            errorReport = ChangeSet.read(getRepositoryOptions().getDataDirectory());
        }
        return errorReport;
    }

    @NotNull
    protected DaemonClient getDaemonClient() {
        if (daemonClient == null) {
            // The label names the hook, for example "'pre-receive' hook", and the client is
            // created without cancellation.
            daemonClient = new DaemonClient(getRepositoryOptions().getLocation(), getRepositoryArea().getRootDirectory(), getPlatform(), CancellationCheck.NONE, String.format("'%s' hook", getHookName()));
        }
        return daemonClient;
    }

}
