package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.command.InstallArguments;
import org.tmatesoft.translator.command.InstallListener;
import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.config.GitConfigWriter;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.PushPolicy;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.daemon2.DaemonConfig;
import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base of the commands that install, import into or upgrade a repository. A command is made by
 * its repository (AbstractRepository.getHookDirectory / getLayoutDirectory), gets its listeners,
 * undo stack and cancellation check through the setters, and runs once through execute().
 */
public abstract class BaseCommand implements Cloneable {

    private static final long SHUTDOWN_TIMEOUT = 30000L;

    @NotNull
    private final AbstractRepository context;

    @Nullable
    private InstallArguments arguments;
    @NotNull
    private FileOperation undoer = FileOperation.NO_OP;
    @NotNull
    private InstallListener installListener = InstallListener.EMPTY;
    @NotNull
    private RevisionListener shutdownReporter = RevisionListener.EMPTY;
    @NotNull
    private CancellationCheck cancellationCheck = CancellationCheck.NONE;

    private boolean installHooks = true;
    private boolean syncEnabled = true;
    private boolean backupEnabled;
    private boolean configured;
    private boolean resync;

    protected BaseCommand(@NotNull AbstractRepository context) {
        this.context = context;
    }

    /**
     * Runs the command.
     *
     * @throws TranslatorException if the command fails; the undo stack then holds what to revert.
     */
    public abstract void execute() throws TranslatorException;

    /**
     * True when the hook file is missing or older than the newest of the library files (a file, or
     * the files directly in a directory), so the hooks must be installed again.
     */
    public static boolean needsUpdate(@NotNull File libraries, @NotNull File hookFile) {
        if (!hookFile.isFile()) {
            return true;
        }
        long newest = libraries.lastModified();
        File[] children = libraries.isDirectory() ? libraries.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                newest = Math.max(newest, child.lastModified());
            }
        }
        return newest > hookFile.lastModified();
    }

    @NotNull
    public AbstractRepository getContext() {
        return context;
    }

    /** The same command with the same settings, to be changed without touching this one. */
    @NotNull
    public BaseCommand copy() {
        try {
            return (BaseCommand) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @NotNull
    public BaseCommand withArguments(@Nullable InstallArguments arguments) {
        setArguments(arguments);
        return this;
    }

    public void setArguments(@Nullable InstallArguments arguments) {
        this.arguments = arguments;
    }

    @Nullable
    public InstallArguments getArguments() {
        return arguments;
    }

    public void setUndoer(@Nullable FileOperation undoer) {
        this.undoer = undoer == null ? FileOperation.NO_OP : undoer;
    }

    /** Records the changes made on disk, so a failed command can be undone. */
    @NotNull
    public FileOperation getUndoer() {
        return undoer;
    }

    public void setInstallListener(@Nullable InstallListener installListener) {
        this.installListener = installListener == null ? InstallListener.EMPTY : installListener;
    }

    @NotNull
    public InstallListener getListener() {
        return installListener;
    }

    public void setShutdownReporter(@Nullable RevisionListener shutdownReporter) {
        this.shutdownReporter = shutdownReporter == null ? RevisionListener.EMPTY : shutdownReporter;
    }

    /** Told about stopping a daemon that runs for the repository. */
    @NotNull
    public RevisionListener getShutdownReporter() {
        return shutdownReporter;
    }

    public void setCancellationCheck(@Nullable CancellationCheck cancellationCheck) {
        this.cancellationCheck = cancellationCheck == null ? CancellationCheck.NONE : cancellationCheck;
    }

    @NotNull
    public CancellationCheck getCancellationCheck() {
        return cancellationCheck;
    }

    /** Whether Git hooks are installed (and kept) in the repositories; off where the host runs its own. */
    public void setInstallHooks(boolean installHooks) {
        this.installHooks = installHooks;
    }

    public boolean shouldInstallHooks() {
        return installHooks;
    }

    /** Whether the command translates; off when the translation is left to a later sync. */
    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    /** Whether the repository is copied aside before it is changed, and restored on failure. */
    public void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }

    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    /** Marks the configuration as already applied by the caller, so the command leaves it as it is. */
    public void setConfigured() {
        this.configured = true;
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Stops the daemon of an installed repository before the command changes it; the shutdown
     * reporter is told how that goes.
     */
    protected void prepare() throws TranslatorException {
        if (context.hasFileTwo()) {
            context.shutdown(true, SHUTDOWN_TIMEOUT, getShutdownReporter(), getCancellationCheck());
        }
    }

    protected void onStart(@NotNull InstallListener listener) {
        AppLogger.getLogger().info("%s started for '%s'.", getClass().getSimpleName(), getWorkingDirectory());
    }

    protected void onFinish(@NotNull InstallListener listener) {
        AppLogger.getLogger().info("%s finished for '%s'.", getClass().getSimpleName(), getWorkingDirectory());
    }

    /** Revision to translate again from, or -1 when the history is kept. */
    public long getRebuildRevision() {
        return isRebuild() ? 0 : -1;
    }

    /** Whether the last translated revision is translated again. */
    public void setResync(boolean resync) {
        this.resync = resync;
    }

    public boolean isResync() {
        return resync;
    }

    /** True when the arguments ask to translate the whole history again. */
    public boolean isRebuild() {
        return arguments != null && arguments.isRebuildRequested();
    }

    /** How the sync treats changes on both sides: stop with an error. */
    @NotNull
    public PushPolicy getPushPolicy() {
        return PushPolicy.FAIL_HARD;
    }

    @NotNull
    public File getWorkingDirectory() {
        return context.getRootDir();
    }

    @NotNull
    public BaseTranslator getLayout() {
        return context.getLayout();
    }

    /** True once the repository has been installed: its run configuration is written. */
    protected boolean isInstalled() {
        return context.hasFileTwo();
    }

    protected void markInstalled() {
        context.clearStore();
    }

    /** Without a key the evaluation period starts with the first install; the sync date marks it. */
    protected void registerTrial(@NotNull RegistrationSettings settings) {
        if (settings.getUrl() == null && settings.getSyncDate() == null) {
            settings.setSyncDate(new Date());
        }
    }

    /**
     * The report the hooks show while the translation runs: the Git side is read-only, and so is
     * the SVN side when Git changes are sent to it.
     */
    @NotNull
    protected ChangeSet collectChanges(@NotNull LaunchConfiguration launchConfig, @NotNull Direction direction) {
        String message = String.format("%s translation is in progress; please try again when it is done.",
                ProductVersion.getInstance().getReadableName());
        return ChangeSet.create(message, false, direction == Direction.SVN_TO_GIT);
    }

    protected void saveRevision(long lastRevision, @NotNull RegistrationSettings settings) {
        settings.setSyncCount(lastRevision);
    }

    /** Checks the licence with the saved settings and tells the listener what it does not allow. */
    protected void saveSettings(@NotNull RegistrationSettings settings) throws TranslatorException {
        License license = context.createChecker();
        license.setLicenseData(settings);
        List violations = license.checkLicense();
        if (!violations.isEmpty()) {
            getListener().violateLicense(violations);
        }
    }

    /** install -d DIR: the shared daemon of DIR serves the repository, as configure -d records it. */
    protected void applySharedDaemon() {
        File daemonDir = arguments == null ? null : arguments.getSharedDaemonDir();
        if (daemonDir != null) {
            GitSettings config = GitSettings.open(getLayout().getConfigFile(), getLayout().getRootDir());
            new GitConfigWriter(config).setWorkDirectory(daemonDir.getAbsoluteFile());
            config.save();
        }
    }

    /** Adds the repository to the shared daemon that serves it, when there is one. */
    protected void synchronize(@NotNull LaunchConfiguration launchConfig) {
        File daemonHomeDir = launchConfig.getLocation().getDaemonHomeFile();
        if (daemonHomeDir == null) {
            return;
        }
        DaemonHome daemonHome = new DaemonHome(daemonHomeDir);
        new DaemonConfig(daemonHome.getConfigFile()).addRepository(getWorkingDirectory());
        getListener().registeredInSharedDaemon(daemonHome);
    }

    protected void checkDirectory() throws CommandException {
        if (!getWorkingDirectory().isDirectory()) {
            throw CommandException.create("'%s' is not a directory.",
                    getWorkingDirectory());
        }
    }

    /**
     * Rejects a directory whose config file is not configured, and tells the user to run the
     * configure command first.
     */
    protected void checkConfigured() throws CommandException {
        if (!getLayout().getConfigFile().isFile()) {
            String tool = ProductVersion.getInstance().getScriptName();
            throw CommandException.create("'%s' is not a configured location;\nrun '%s configure %s' first",
                    getWorkingDirectory(), tool, getWorkingDirectory());
        }
    }

    protected void runInstallCommand(@NotNull LaunchConfiguration configuration) throws TranslatorException {
        // The daemon client starts only when no shared daemon serves the repository. If one
        // does, this returns without starting anything.
        boolean canInstall = configuration.getLocation().getDaemonHomeFile() == null;

        if (!canInstall) {
            return;
        }

        final String daemonName = "install command";
        final DaemonClient daemonClient = new DaemonClient(configuration.getLocation(),
                getLayout().getRootDir(),
                context.getEnvironment(),
                getCancellationCheck(),
                daemonName
        );

        daemonClient.start();
    }
}
