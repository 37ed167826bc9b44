/*
 * Performs a full install-and-translate run for a repository. It checks the repository, optionally
 * backs it up, upgrades and installs binaries and scripts, and rewinds locations when a rebuild or
 * resync is requested. It then prepares and syncs each location and installs or removes hooks.
 * execute fixes the order of these steps, and syncLocations does the per-location work through
 * prepareLocation and the hook helpers. A failed backup copy is undone by moving the backup back
 * to its original path.
 */
package org.tmatesoft.translator.setup;

import com.bridge.core.lib.translation.SyncFlags;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.PushPolicy;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.sync2.Toggle;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.HookSettings;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncCommand extends BaseCommand {

    public SyncCommand(SubGitRepository context) {
        super(context);
    }

    @Override
    public void execute() throws TranslatorException {
        checkDirectory();
        checkConfigured();
        prepare();

        // Captured before install() below runs; when it is true, markInstalled is called after the
        // latest revision is read.
        final boolean allowForward = !isInstalled();
        final RegistrationSettings settings = getContext().loadSettingsFully();
        getContext().checkRegistration(settings);

        onStart(getListener());

        // Captured before the backup and install steps, so applyConfiguration runs only for a
        // repository that was not configured at the start.
        boolean wasConfigured = isConfigured();

        if (isBackupEnabled()) {
            backupRepository();
        }

        getContext().upgradeBinaries(getListener());

        getContext().upgradeScripts();

        registerTrial(settings);

        applySharedDaemon();
        getContext().install(getUndoer(), Toggle.TRUE);

        final LaunchConfiguration launchConfig = getContext().loadRepositoryInfo();
        final SubGitRepository translator = getTranslator();
        translator.initialize(launchConfig);

        List<GitLocation> locations = getContext().listBranches(launchConfig);
        SvnAuthenticationManagerFactory authProvider = getContext().getCredentials();

        // Repository-wide credentials win; otherwise each location builds its own factory from its
        // options.
        for (GitLocation location : locations) {
            SvnAuthenticationManagerFactory currAuthProvider = authProvider;
            if (authProvider == null) {
                currAuthProvider = SvnAuthenticationManagerFactory.fromRepositoryOptions(
                    getWorkingDirectory(), launchConfig, location.getGitSettings(), getContext().getUpgradeMode());
            }
            // A value of -1 means no rebuild was requested. A rebuild rewinds to the given
            // revision with both flags true and is logged together with the config file.
            if (getRebuildRevision() != -1) {
                reportOption(location.getGitSettings(), "rebuild", getRebuildRevision(), getLayout().getConfigFile());
                location.rewindRefs(getRebuildRevision(), currAuthProvider, true, true);
            } else {
                if (isResync()) {
                    // Resync rewinds one revision before the last fetched one: 120 gives 119,
                    // while 0 or a negative value gives 0.
                    long lastSvnRev = location.getLatestSvnRevision();
                    long rewindTo = lastSvnRev <= 0 ? 0 : lastSvnRev - 1;
                    location.rewindRefs(rewindTo, currAuthProvider, false, false);
                }
            }
        }

        Direction syncDirection = chooseDirection();

        if (!wasConfigured) {
            applyConfiguration(launchConfig);
        }

        ChangeSet data = collectChanges(launchConfig, syncDirection);

        // The latest SVN revision is read once here and reused for the start and finish callbacks
        // and for saveRevision.
        long lastRevision = getContext().getLatestRevision(launchConfig);
        if (allowForward) {
            markInstalled();
        }

        getListener().startTranslation(launchConfig, syncDirection, lastRevision);

        // false means this is not an automatic sync, so each location gets its hooks installed or
        // removed rather than only having its refs locked.
        syncLocations(settings, syncDirection, data, false);

        saveRevision(lastRevision, settings);

        settings.delete();

        saveSettings(settings);

        synchronize(launchConfig);

        runInstallCommand(launchConfig);

        getListener().finishTranslation(lastRevision, launchConfig);
        onFinish(getListener());
    }

    private Direction chooseDirection() {
        // Uses listAll rather than listBranches, so every known location is checked; the first one
        // with local changes turns the whole run into GIT_TO_SVN.
        final List<GitLocation> locations = getContext().listAll();

        for (GitLocation location : locations) {
            if (location.checkLocalChanges().hasChanges()) {
                // sync from git to svn
                return Direction.GIT_TO_SVN;
            }
        }
        // sync from svn to git
        return Direction.SVN_TO_GIT;
    }

    /** Fresh configuration: the sample scripts (authors, credential helper) are written. */
    protected void applyConfiguration(@NotNull LaunchConfiguration launchConfig) {
        getContext().installScripts();
    }

    /** Every location is checked against the latest SVN revision before anything is translated. */
    protected void checkConfiguration(@NotNull LaunchConfiguration launchConfig) {
        // The latest revision is fetched once and shared by every validateConfig call.
        long latestRevision = getContext().getLatestRevision(launchConfig);
        for (GitLocation location : (List<GitLocation>) getContext().listBranches(launchConfig)) {
            location.validateConfig(latestRevision, true);
        }
    }

    protected void finishSync(@NotNull LaunchConfiguration launchConfig) {
        AppLogger.getLogger().info("Translation of '%s' finished.", getWorkingDirectory());
    }

    private void reportOption(@NotNull LocationOptions location, @NotNull String option, long value, @NotNull File configFile) {
        AppLogger.getLogger().info("Location '%s' (%s): %s from revision %s.", location.getLocationId(), configFile, option, value);
    }

    protected void backupRepository() throws TranslatorException {
        // Created before anything else; on any failure below, the backup is moved back to its
        // original path.
        Backup backup = FileUtils.createBackup(getWorkingDirectory());
        try {
            getListener().repositoryBackup(backup);

            RepositoryLayout layout = RepositoryLayout.forDirectory(backup.getBackupPath());
            // Copies the subgit directory from the backup's layout into the repository's own
            // layout.
            FileUtils.copy(layout.getSubgitDir(), getLayout().getSubgitDir());
        } catch (Throwable th) {
            try {
                // A failing restore is only logged, so the caller sees the original failure.
                restoreBackups(Collections.singletonList(backup));
            } catch (Throwable up) {
                AppLogger.getLogger().info(up);
            }
            throw TranslatorException.wrap(th);
        }
    }

    protected SubGitRepository getTranslator() {
        return (SubGitRepository) getContext();
    }

    protected void syncLocations(
            @NotNull RegistrationSettings settings,
            @NotNull Direction syncDirection,
            ChangeSet data,
            boolean autoSync
    ) throws TranslatorException {
        final LaunchConfiguration launchConfig = getContext().loadRepositoryInfo();
        // Read once and passed to every prepareLocation call.
        final long revisions = getContext().getLatestRevision(launchConfig);
        final List<GitLocation> locations = getContext().listBranches(launchConfig);
        // Filled in the first loop so both sync passes reuse the same factory for each location
        // id.
        final Map<String, SvnAuthenticationManagerFactory> optionsPerLocation = new HashMap<>();
        final SvnAuthenticationManagerFactory authProvider = getContext().getCredentials();

        for (GitLocation location : locations) {
            final File baseDir = getWorkingDirectory();

            final SvnAuthenticationManagerFactory options;
            if (authProvider == null) {
                options = SvnAuthenticationManagerFactory.fromRepositoryOptions(
                        baseDir, launchConfig, location.getGitSettings(), getContext().getUpgradeMode());
            } else {
                options = authProvider;
            }

            optionsPerLocation.put(location.getGitSettings().getLocationId(), options);

            // Every location is prepared and its direction recorded before any sync starts.
            prepareLocation(location, revisions, data, options);
            settings.setDirection(location.getGitSettings().getLocationId(), syncDirection);
        }

        // With sync disabled, locations are only prepared and then get their hooks handled below.
        if (isSyncEnabled()) {
            for (GitLocation location : locations) {
                SvnAuthenticationManagerFactory options = optionsPerLocation.get(location.getGitSettings().getLocationId());
                getListener().startLocationSync(launchConfig, location.getGitSettings(), location.getGitPath());
                // The first pass uses the configured push policy and the caller's listener and
                // cancellation check.
                location.sync(getPushPolicy(), isResync(), options, getListener(), getCancellationCheck());
                getListener().finishLocationSync();
            }

            finishSync(launchConfig);
            for (GitLocation location : locations) {
                AppLogger.getLogger().info(
                        "Additional repository sync for location '%s'", location.getGitSettings().getLocationId());
                SvnAuthenticationManagerFactory options = optionsPerLocation.get(location.getGitSettings().getLocationId());
                // The second pass always uses FAIL_HARD, no listener and no cancellation, after
                // finishSync has logged completion. In debug mode the location's Git directory is
                // removed afterwards.
                location.sync(PushPolicy.FAIL_HARD, isResync(), options, SyncListener.NO_OP, CancellationCheck.NONE);
                if (launchConfig.isDebug()) {
                    location.removeGitDir();
                }
            }
        }

        // With autoSync, refs are only locked. Otherwise hooks are installed and refs locked, or
        // hooks are removed when hooks are not wanted.
        for (GitLocation location : locations) {
            if (autoSync) {
                finishLocation(location);
            } else if (shouldInstallHooks()) {
                syncLocation(location);
            } else {
                location.removeHooks();
            }
        }
    }

    private void syncLocation(GitLocation location) throws TranslatorException {
        // Holds the install failure so the finally block knows whether a lock failure may be
        // thrown.
        TranslatorException cleanup = null;
        try {
            location.installHooksIfNeeded(FileOperation.NO_OP);
        } catch (TranslatorException e) {
            cleanup = e;
            throw e;
        } finally {
            try {
                // Refs are locked even when hook installation failed. A lock failure is rethrown
                // only if installation succeeded; otherwise it is logged and the install error
                // propagates.
                location.lockGitRefs();
            } catch (Throwable th) {
                if (null == cleanup) {
                    throw TranslatorException.wrap(th);
                } else {
                    AppLogger.getLogger().info(th);
                }
            }
        }
    }

    private void finishLocation(GitLocation location) {
        location.lockGitRefs();
    }

    private void prepareLocation(
            GitLocation location,
            long svnRevisions,
            ChangeSet data,
            @Nullable SvnAuthenticationManagerFactory options)

            throws TranslatorException {
        // Validation happens before the Git directory is created.
        location.validateConfig(svnRevisions, true);

        final boolean gitDirExist = location.gitDirExists();
        if (!gitDirExist) {
            // Created through the undoer rather than directly.
            getUndoer().createDirectory(location.getGitPath());
        }

        // create git location (if needed)
        if (!location.isGitRepository()) {
            location.createGitRepository();
            AppLogger.getLogger().info("Created new Git repository at '%s'.", location.getGitPath());
        } else {
            try {
                // A repository that fails checkMinimalRevision is reported with a hint to use
                // --rebuild.
                location.checkMinimalRevision();
            } catch (TranslatorError err) {
                throw TranslatorError.create(err, "Unable to update configuration for Git repositories '%s'.\n" +
                        "Review SVN repository configuration or use --rebuild option to rebuild Git repository.", location.getGitPath());
            }
            // With an unchanged URL, the configs are refreshed in place and the SVN config is
            // written with true and no remote config.
            if (!location.isUrlChanged()) {
                location.updateRepositoryConfig();
                location.updateGitConfig();
                location.writeSvnConfig(true, null);
            } else {
                // The remote config is read before updateSvnUrl runs and is then passed to
                // writeSvnConfig.
                SyncFlags remoteConfig = location.getRemoteConfig();
                location.updateSvnUrl(options);
                location.installHooksIfNeeded0(getUndoer());
                location.updateGitConfig();
                location.writeSvnConfig(isBackupEnabled(), remoteConfig);
            }
        }

        if (shouldInstallHooks()) {
            // The initial hooks carry the change set's message and its Git-writable flag.
            location.installInitialHooks(getUndoer(), new HookSettings(data.getMessage(), data.isGitWritable()));
        }
    }

    protected void restoreBackups(List backups) {
        // Each entry is cast to Backup, so any other element type throws ClassCastException.
        for (Object backupObj : backups) {
            Backup backup = (Backup) backupObj;
            getListener().restoreBackup(backup);
            restoreBackup3(backup);
        }
    }

    private void restoreBackup3(Backup backup) {
        File repositoryDir = backup.getOriginalPath();

        // The original directory is deleted before the rename; if the rename then fails, the
        // backup remains at backupDir, which the error message names.
        FileUtils.delete(repositoryDir);

        File backupDir = backup.getBackupPath();

        try {
            SVNFileUtil.rename(backupDir, repositoryDir);
        } catch (SVNException e) {
            throwRestoreFailure(e, backupDir);
        }
    }

    @SneakyThrows
    private void throwRestoreFailure(@Nullable Throwable e, @NotNull File backupDir) {
        if (e == null) {
            throw TranslatorException.create("Unable to restore git repository from backup at '%s'.", backupDir);
        }

        throw TranslatorException.wrap(e, "Unable to restore git repository from backup at '%s': %s.", backupDir, e.getMessage());
    }
}
