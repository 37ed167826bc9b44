/*
 * Base for background repository jobs that run on an executor and report progress to a shared
 * manager. submit wraps the subclass run() so that, however run ends, the job is marked started
 * and then done, its status is written, an optional done callback runs, the manager is told the
 * state changed and the user is notified. Progress lives in atomic fields that other threads can
 * read: a cancel flag polled by translator cancellation checks, the current SgJobState, the
 * failure and the archived log name. The inner InstallListener turns translator events into state
 * updates and collects the refs a translation updated. Helpers set up and archive per-job logs,
 * overlay JVM system properties onto the stored configuration, and undo file operations on
 * failure.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.bridge.core.lib.model.SkipRecord;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.web.SgMessage;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.subgit.stash.web.SgStatus;

import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.ProgressRange;
import org.tmatesoft.translator.sync.SkipCommit;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync2.HookHost;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.setup.SubGitRepository;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.ProductVersion;

public abstract class SgJob {

    /**
     * Option keys in the "auth" store's "default" section that updateRuntimeConfiguration
     * overwrites from the matching subgit.auth.* system properties.
     */
    private static final CommandSpec CONFIGURATION_DIRECTORY_OPTION = CommandSpec.create(ConfigStore.of("auth"), "default", "subversionConfigurationDirectory");
    private static final CommandSpec PASSWORDS_OPTION = CommandSpec.create(ConfigStore.of("auth"), "default", "passwords");
    private static final CommandSpec SSH_KEY_FILE_OPTION = CommandSpec.create(ConfigStore.of("auth"), "default", "sshKeyFile");
    private static final CommandSpec SSH_KEY_FILE_PASSPHRASE_OPTION = CommandSpec.create(ConfigStore.of("auth"), "default", "sshKeyFilePassphrase");
    private static final CommandSpec SSL_CLIENT_CERT_FILE_OPTION = CommandSpec.create(ConfigStore.of("auth"), "default", "sslClientCertFile");
    private static final CommandSpec SSL_CLIENT_CERT_FILE_PASSPHRASE_OPTION = CommandSpec.create(ConfigStore.of("auth"), "default", "sslClientCertPassphrase");

    /**
     * JVM system property names read by updateRuntimeConfiguration; when a property is unset, the
     * stored setting it maps to is left unchanged.
     */
    private static final String AUTHORS_FILE_PROPERTY = "subgit.core.authorsFile";
    private static final String PATH_ENCODING_PROPERTY = "subgit.core.pathEncoding";
    private static final String DEFAULT_DOMAIN_PROPERTY = "subgit.core.defaultDomain";

    /**
     * The first three are parsed by getPropertyValue, accept "infinity" and are divided by 1000
     * before being stored, so 30000 becomes 30; the last two are parsed as booleans.
     */
    private static final String CONNECT_TIMEOUT_PROPERTY = "subgit.svn.connectTimeout";
    private static final String READ_TIMEOUT_PROPERTY = "subgit.svn.readTimeout";
    private static final String FETCH_INTERVAL_PROPERTY = "subgit.svn.fetchInterval";
    private static final String HTTP_SPOOLING_PROPERTY = "subgit.svn.httpSpooling";
    private static final String KEEP_GIT_COMMIT_TIME_PROPERTY = "subgit.svn.keepGitCommitTime";

    private static final String CONFIGURATION_DIRECTORY_PROPERTY = "subgit.auth.configurationDirectory";
    private static final String PASSWORDS_PROPERTY = "subgit.auth.passwords";
    private static final String SSH_KEY_FILE_PROPERTY = "subgit.auth.sshKeyFile";
    private static final String SSH_KEY_FILE_PASSPHRASE_PROPERTY = "subgit.auth.sshKeyFilePassphrase";
    private static final String SSL_CLIENT_CERT_FILE_PROPERTY = "subgit.auth.sslClientCertFile";
    private static final String SSL_CLIENT_CERT_FILE_PASSPHRASE_PROPERTY = "subgit.auth.sslClientCertPassphrase";

    /**
     * The two daemon timeouts are divided by 1000 and clamped into int range before storing; the
     * Java options string is stored as given.
     */
    private static final String IDLE_TIMEOUT_PROPERTY = "subgit.daemon.idleTimeout";
    private static final String LAUNCH_TIMEOUT_PROPERTY = "subgit.daemon.launchTimeout";
    private static final String DAEMON_JAVA_OPTIONS_PROPERTY = "subgit.daemon.javaOptions";

    private final File repositoryRoot;
    /**
     * Run once from submit's finally block; it is read at that moment, so a callback registered
     * through onDone after the job has finished is never invoked.
     */
    Runnable doneCallback;

    /**
     * Non-null once submit has handed the job to an executor, which is exactly what isSubmitted
     * reports.
     */
    private Future future;

    /**
     * Set true at the start of the worker task, before run() is called.
     */
    final AtomicBoolean started;

    /**
     * Raised by cancel(). Nothing here interrupts the job; the translator's cancellation check
     * polls isCancelled and throws CancelledException.
     */
    private final AtomicBoolean cancelled;
    /**
     * Set true in submit's finally block, whether run() returned or threw.
     */
    final AtomicBoolean done;
    /**
     * Holds the current SgJobState; it starts as INITIAL and is replaced only through setState.
     */
    private final AtomicReference state;
    /**
     * The throwable that escaped run(), recorded by submit; it stays null if run returned
     * normally.
     */
    final AtomicReference error;
    /**
     * Holds only the file name, not the full path, of the archive produced by
     * closeLoggerArchiveLogs.
     */
    private final AtomicReference logPath;

    private final SgJobManager manager;
    private SgRepositorySettings settings;

    private final Repository repository;

    private final StashUser user;

    public SgJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, SgJobManager manager, StashUser user) {
        this.manager = manager;
        this.settings = settings;
        this.repository = repository;
        this.repositoryRoot = repositoryRoot;
        this.started = new AtomicBoolean(false);
        this.cancelled = new AtomicBoolean(false);
        this.done = new AtomicBoolean(false);
        this.state = new AtomicReference(SgJobState.INITIAL);
        this.error = new AtomicReference();
        this.logPath = new AtomicReference();
        this.user = user;
    }

    public StashUser getUser() {
        return user;
    }

    public SgJobManager getManager() {
        return manager;
    }

    public SgRepositorySettings getSettings() {
        return settings;
    }

    protected void setSettings(SgRepositorySettings settings) {
        this.settings = settings;
    }

    /**
     * Pairs the status built by the manager's status builder with the settings and the archived
     * log name; the log name stays null until closeLoggerArchiveLogs stores one.
     */
    public SgMessage getStatusMessage() {
        SgStatus jobStatus = getManager().getStatusBuilder().buildImportJobStatus(this);
        return new SgMessage(SgMessage.Request.STATUS, jobStatus, getSettings(), (String) logPath.get());
    }

    public File getRepositoryRoot() {
        return repositoryRoot;
    }

    void onDone(Runnable doneCallback) {
        this.doneCallback = doneCallback;
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public SgJobState getState() {
        return (SgJobState) state.get();
    }

    /**
     * Every state update is followed by a manager notification, so each progress step reported by
     * InstallListener reaches observers.
     */
    protected void setState(SgJobState state) {
        this.state.set(state);
        getManager().onStateChanged();
    }

    public boolean isSubmitted() {
        return future != null;
    }

    public boolean isStarted() {
        return started.get();
    }

    public boolean isDone() {
        return done.get();
    }

    public Throwable getError() {
        return (Throwable) error.get();
    }

    public String getLogPath() {
        return (String) logPath.get();
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * Queues the job and returns this. The wrapper catches whatever run() throws and records it in
     * error rather than leaving it in the Future, and its finally block always runs the completion
     * sequence.
     */
    SgJob submit(ExecutorService executor) {
        future = executor.submit(new Runnable() {
            public void run() {
                try {
                    started.set(true);
                    // The thread logger is reset before run(), which then configures its own file
                    // logger on this thread.
                    AppLogger.resetThreadLogger();

                    SgJob.this.run();
                } catch (Throwable error) {
                    // Because handleJobFailure always rethrows, a failed or cancelled job ends
                    // here with its wrapped error stored.
                    SgJob.this.error.set(error);

                    LoggerFactory.getLogger(getClass()).error("Failed to import SVN repository", error);
                } finally {
                    // Done is set before the status is written and before the callback and
                    // notifications run, so all of them see the job as finished.
                    done.set(true);

                    getManager().writeJobStatus(SgJob.this);

                    if (doneCallback != null) {
                        doneCallback.run();
                    }

                    getManager().onStateChanged();

                    // Subclass hook, called last, after the state-change notice.
                    notifyUserOnJobCompletion();
                }
            }
        });

        return this;
    }

    protected abstract void run();

    protected abstract void notifyUserOnJobCompletion();

    protected SubGitRepository createProxyRepository() {
        File repositoryRoot = getRepositoryRoot();

        return getManager().createProxyRepository(repositoryRoot);
    }

    /**
     * Keeps the total from the previous state and takes the translated revision number and its
     * commit id as a hex string; for example, revision 42 with a previous total of 100 gives (42,
     * <hex id>, 100).
     */
    protected SgJobState createNewState(CommitTranslation revision, SgJobState state) {
        long svnLastImportedRevision = revision.getRevision();
        String gitLastImportedCommit = ObjectId.toString(SkipRecord.toObjectId(revision.getCommit()));
        long total = state.getTotal();

        return new SgJobState(svnLastImportedRevision, gitLastImportedCommit, total);
    }

    /**
     * Creates the layout's logs directory if needed and attaches a file logger named "subgit-"
     * plus the context, e.g. "subgit-import", at Level.ALL.
     */
    protected void configureLogger(SubGitRepository proxy, String context) {
        File workingCopyData = proxy.getLayout().getLogsDir();
        workingCopyData.mkdirs();

        AppLogger.configureFileLogger("subgit-" + context, workingCopyData, Level.ALL, true, true);
    }

    /**
     * Archives the logs into <repositoryRoot>/subgit before closing and disposing of the file
     * logger. The archive name is recorded only when it is an existing readable file; otherwise
     * logPath keeps its previous value.
     */
    protected void closeLoggerArchiveLogs(String context) {
        File subgitData = new File(getRepositoryRoot(), "subgit");
        LoggerFactory.getLogger(getClass()).info("writing logs to '" + subgitData + "'");

        File logs = AppLogger.getLogger().archiveLogs(subgitData, context);
        AppLogger.closeFileLogger();
        if (logs != null && logs.isFile() && logs.canRead()) {
            logPath.set(logs.getName());
        }

        AppLogger.disposeLogger();
    }

    /**
     * The store is reloaded first so the overrides apply on top of the current stored values; each
     * property is applied only when set, and the store is saved once at the end.
     */
    protected void updateRuntimeConfiguration(SubGitRepository proxy) {
        SettingsAccessor config = proxy.getLayout().getStorageContext();

        config.reloadStore();

        String authorsFile = System.getProperty(AUTHORS_FILE_PROPERTY, null);
        if (authorsFile != null) {
            config.addPathString(authorsFile);
        }

        String pathEncoding = System.getProperty(PATH_ENCODING_PROPERTY, null);
        if (pathEncoding != null) {
            config.getFirstEntry().setPathEncoding(pathEncoding);
        }

        String defaultDomain = System.getProperty(DEFAULT_DOMAIN_PROPERTY, null);
        if (defaultDomain != null) {
            config.setTitle(defaultDomain);
        }

        LocationSettings subversionSettings = config.getFirstEntry();

        // Integer division applies, so 1500 becomes 1, anything under 1000 becomes 0, and
        // "infinity" becomes Long.MAX_VALUE / 1000.
        Long connectTimeout = getPropertyValue(CONNECT_TIMEOUT_PROPERTY);
        if (connectTimeout != null) {
            subversionSettings.setConnectTimeout(connectTimeout / 1000);
        }

        Long readTimeout = getPropertyValue(READ_TIMEOUT_PROPERTY);
        if (readTimeout != null) {
            subversionSettings.setReadTimeout(readTimeout / 1000);
        }

        Long fetchInterval = getPropertyValue(FETCH_INTERVAL_PROPERTY);
        if (fetchInterval != null) {
            subversionSettings.setFetchInterval(fetchInterval / 1000);
        }

        String httpSpooling = System.getProperty(HTTP_SPOOLING_PROPERTY);
        if (httpSpooling != null) {
            subversionSettings.setHttpSpooling(Boolean.parseBoolean(httpSpooling));
        }

        String keepGitCommitTime = System.getProperty(KEEP_GIT_COMMIT_TIME_PROPERTY);
        if (keepGitCommitTime != null) {
            subversionSettings.setKeepGitCommitTime(Boolean.parseBoolean(keepGitCommitTime));
        }

        String passwords = System.getProperty(PASSWORDS_PROPERTY);
        if (passwords != null) {
            config.getStore().setString(PASSWORDS_OPTION, passwords);
        }

        String configurationDirectory = System.getProperty(CONFIGURATION_DIRECTORY_PROPERTY);
        if (configurationDirectory != null) {
            config.getStore().setString(CONFIGURATION_DIRECTORY_OPTION, configurationDirectory);
        }

        String sshKeyFile = System.getProperty(SSH_KEY_FILE_PROPERTY, null);
        if (sshKeyFile != null) {
            config.getStore().setString(SSH_KEY_FILE_OPTION, sshKeyFile);
        }

        String sshKeyFilePassphrase = System.getProperty(SSH_KEY_FILE_PASSPHRASE_PROPERTY, null);
        if (sshKeyFilePassphrase != null) {
            config.getStore().setString(SSH_KEY_FILE_PASSPHRASE_OPTION, sshKeyFilePassphrase);
        }

        String sslClientCertFile = System.getProperty(SSL_CLIENT_CERT_FILE_PROPERTY, null);
        if (sslClientCertFile != null) {
            config.getStore().setString(SSL_CLIENT_CERT_FILE_OPTION, sslClientCertFile);
        }

        String sslClientCertPassphrase = System.getProperty(SSL_CLIENT_CERT_FILE_PASSPHRASE_PROPERTY, null);
        if (sslClientCertPassphrase != null) {
            config.getStore().setString(SSL_CLIENT_CERT_FILE_PASSPHRASE_OPTION, sslClientCertPassphrase);
        }

        GitSettings sshSettings = config.getStore();

        Long idleTimeout = getPropertyValue(IDLE_TIMEOUT_PROPERTY);
        if (idleTimeout != null) {
            // The quotient is clamped to int range before the cast, so "infinity" (Long.MAX_VALUE
            // / 1000) is stored as Integer.MAX_VALUE rather than wrapping around when narrowed.
            sshSettings.setInt(SgConfigOption.DAEMON_IDLE_TIMEOUT, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, idleTimeout / 1000)));
        }

        Long launchTimeout = getPropertyValue(LAUNCH_TIMEOUT_PROPERTY);
        if (launchTimeout != null) {
            config.getStore().setInt(SgConfigOption.DAEMON_LAUNCH_TIMEOUT, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, launchTimeout / 1000)));
        }

        String daemonJavaOptions = System.getProperty(DAEMON_JAVA_OPTIONS_PROPERTY, null);
        if (daemonJavaOptions != null) {
            config.getStore().setString(SgConfigOption.DAEMON_JAVA_OPTIONS, daemonJavaOptions);
        }

        config.saveStore();
    }

    /**
     * Returns null when the property is unset or not a valid long, Long.MAX_VALUE for the exact
     * lowercase string "infinity", and the parsed value otherwise; "5000" gives 5000 and "5s"
     * gives null.
     */
    private static Long getPropertyValue(String name) {
        String value = System.getProperty(name, null);
        if (value == null) {
            return null;
        }

        if ("infinity".equals(value)) {
            return Long.MAX_VALUE;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Always ends by throwing the error wrapped by TranslatorException.wrap; SneakyThrows lets a
     * checked exception escape without a throws clause.
     */
    @lombok.SneakyThrows
    protected void handleJobFailure(Throwable error, org.tmatesoft.translator.command.file.FileOperation undo) {
        // A cancellation is rethrown at once, without running any undo operations.
        if (error instanceof CancelledException) {
            AppLogger.getLogger().info(error, "Job cancelled");
            LoggerFactory.getLogger(getClass()).error("Job cancelled", error);

            throw TranslatorException.wrap(error);
        }

        // A null undo is replaced by the no-op operation so that hasPending can be called on it
        // below.
        if (undo == null) {
            undo = org.tmatesoft.translator.command.file.FileOperation.NO_OP;
        }

        try {
            if (undo.hasPending()) {
                undo.runAll();
            }
        } catch (Throwable undoError) {
            AppLogger.getLogger().info(undoError, "An exception occurred while undoing failed job.");
        }

        AppLogger.getLogger().info(error, "Job failed");
        LoggerFactory.getLogger(getClass()).error("Job failed", error);

        throw TranslatorException.wrap(error);
    }

    /**
     * Translator event sink used by both install and import. It writes progress into the enclosing
     * job's state and collects updated refs; events it has no use for have empty bodies.
     */
    public class InstallListener implements org.tmatesoft.translator.command.InstallListener {

        /**
         * Appended to by doneTranslation; getFetchedRefs returns this same list.
         */
        private final List fetchedRefs;

        protected InstallListener() {
            this.fetchedRefs = new ArrayList();
        }

        public List getFetchedRefs() {
            return fetchedRefs;
        }

        public void startTranslation(@NotNull TranslationStart preCheck) {
        }

        /**
         * Starts a new progress range: the last imported revision is reset to -1 and the total is
         * set to the range end, so a range ending at 500 gives (-1, null, 500).
         */
        public void onProgressRange(@NotNull ProgressRange progressRange) {
            SgJob.this.setState(new SgJobState(-1, null, progressRange.getToRevision()));
        }

        public void onTranslation(@NotNull CommitTranslation revision) {
            SgJobState state = SgJob.this.getState();
            SgJobState newState = SgJob.this.createNewState(revision, state);
            SgJob.this.setState(newState);

            // Notifies the user when the last imported revision turns positive after being
            // negative, as it is after INITIAL or onProgressRange; a revision of 0 does not count.
            if (state.getLastImportedRevision() < 0 && newState.getLastImportedRevision() > 0) {
                SgJob.this.getManager().notifyUser(SgJob.this);
            }
        }

        public void onSkipCommit(@NotNull SkipCommit skipCommitInfo) {
        }

        public void startConflictResolution(@NotNull UnsyncedCommitsStart conflictResolutionInfo) {
        }

        public void doneConflictResolution(@NotNull UnsyncedCommitsDone resolvedConflictState) {
        }

        /**
         * Accumulates refs across every completed translation without filtering duplicates.
         */
        public void doneTranslation(@NotNull TranslationDone svnFetchInfo) {
            fetchedRefs.addAll(svnFetchInfo.getUpdatedRefs());
        }

        public void syncDone(@NotNull SyncCompleted syncResult) {
        }

        public void failedTranslation(TranslationDone fetchInfo, Throwable error) {
            // ignore
        }

        public void gitRepositoryServiceDetected(HookHost gitRepositoryService) {
            // ignore
        }

        public void finishTranslation(long setHeadTo, LaunchConfiguration locations) {
            SgJobState state = SgJob.this.getState();
            // Sets both the revision and the total to the final head, so the last imported
            // revision equals the total; setHeadTo 500 gives (500, null, 500).
            SgJobState newState = new SgJobState(setHeadTo, null, setHeadTo);
            SgJob.this.setState(newState);

            if (state.getLastImportedRevision() < 0 && newState.getLastImportedRevision() > 0) {
                SgJob.this.getManager().notifyUser(SgJob.this);
            }
        }

        public void startInstall() {
        }

        public void detectedSvnRepositoryBeforeInstall(boolean beforeInstall) {
        }

        public void startConfigure() {
        }

        public void startLocationsDetection() {
        }

        public void finishLocationsDetection(List availableOptions) {
        }

        public void finishConfigure(File configurationData) {
        }

        public void abortConfigure(File configurationData) {
        }

        public void detectedLocations(@NotNull LaunchConfiguration locations) {
        }

        public void binariesInstalled(ProductVersion updateMeta) {
        }

        public void binariesUpgraded(ProductVersion oldIndy, ProductVersion newIndy) {
        }

        /**
         * Maps the start of a translation onto a progress range from 0 to startRevision, so the
         * total becomes startRevision and the revision resets to -1.
         */
        public void startTranslation(LaunchConfiguration locations, Direction gitTarget, long startRevision) {
            onProgressRange(new ProgressRange(gitTarget, 0, startRevision));
        }

        public void resetErrorState(org.tmatesoft.translator.util.ChangeSet extensionHelper) {
        }

        public void startLocationSync(@NotNull LaunchConfiguration locations, @NotNull LocationOptions gitTarget, @NotNull File repositoryData) {
        }

        public void finishLocationSync() {
        }

        public void repositoryBackup(Backup backup) {
        }

        public void restoreBackup(Backup backup) {
        }

        public void warnOnFailedGitRepositoryImport(File locations) {
        }

        public void warnOnFailedToDeleteErrorReport(@NotNull File repositoryData) {
        }

        public void registerTrialLicense(org.tmatesoft.translator.crypto.RegistrationData licenseInfo, Date startDate, Date trialStopDate) {
        }

        public void violateLicense(List violation) {
        }

        public void finishInstall() {
        }

        public void cancelInstall() {
        }

        public void abortInstall() {
        }

        public void rollback() {
        }

        public void userVisibleConfigBackup(Backup backup) {
        }

        public void authorsMappingBackup(Backup backup) {
        }

        public void defaultSharedOptionValueDetected(boolean rename, String target, String current, String expected, String old) {
        }

        public void registeredInSharedDaemon(org.tmatesoft.translator.daemon2.DaemonHome repositoryInfo) {
        }

        public void unregisteredFromSharedDaemon(org.tmatesoft.translator.daemon2.DaemonHome repositoryInfo) {
        }

    }

}
