/*
 * Installs or imports a Subversion repository in local mode through translate, which execute calls
 * with keepInSync true and RepositoryPostRebuilder with false. translate runs in a fixed order:
 * checks and registration, binary and script upgrades, repository install, then creating or
 * reconfiguring each Git location, an optional sync, hook handling, and saving the revision and
 * settings. Directories and hooks created along the way go through the undoer. The settings object
 * loaded at the start collects each location's direction and is saved near the end.
 */
package org.tmatesoft.translator.repository;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.Toggle;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.HookSettings;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Install command of a Subversion repository on this machine (local mode): installs its
 * configuration, creates the Git repositories, translates the history in the direction the data
 * calls for, then installs the Subversion and Git hooks and starts the daemon that keeps both sides
 * in sync.
 */
public class RepositoryRebuilder extends BaseCommand {

    /**
     * The same object handed to the superclass constructor, kept with its own type for the
     * SVN-specific calls in translate.
     */
    @NotNull
    private final SvnTranslatorRepository repository;

    public RepositoryRebuilder(@NotNull SvnTranslatorRepository repository) {
        super(repository);
        this.repository = repository;
    }

    @Override
    public void execute() throws TranslatorException {
        translate(true);
    }

    /**
     * Runs the translation. With keepInSync the hooks and the daemon stay in place afterwards;
     * without it the SVN history is brought into Git once and no hook is left behind.
     */
    protected void translate(boolean keepInSync) throws TranslatorException {
        checkDirectory();
        checkConfigured();
        prepare();

        // Read before install runs, so markInstalled below runs only on a first install.
        final boolean wasInstalled = isInstalled();
        final RegistrationSettings settings = repository.loadSettingsFully();
        repository.checkRegistration(settings);

        onStart(getListener());

        repository.upgradeBinaries(getListener());
        repository.upgradeScripts();
        applySharedDaemon();
        repository.install(getUndoer(), Toggle.TRUE);

        final LaunchConfiguration config = repository.loadRepositoryInfo();
        // Taken before any sync, so the saved and reported revision is the head seen at this
        // point.
        final long latestRevision = repository.getLatestRevision(config);
        // Data on both sides is refused there; an import always goes from SVN to Git.
        final Direction direction = keepInSync
                ? repository.detectSyncDirection(null, -1L, false, config)
                : Direction.SVN_TO_GIT;

        final List<org.tmatesoft.translator.sync2.GitLocation> locations = repository.listBranches(config);
        // Its message and Git writability become the hook settings used by installInitialHooks
        // below.
        final ChangeSet report = collectChanges(config, direction);
        final HookSettings hookSettings = new HookSettings(report.getMessage(), report.isGitWritable());

        for (org.tmatesoft.translator.sync2.GitLocation location : locations) {
            if (!location.gitDirExists()) {
                getUndoer().createDirectory(location.getGitPath());
            }
            // A missing repository is created fresh; an existing one is verified and its
            // configuration rewritten.
            if (!location.isGitRepository()) {
                location.createGitRepository();
            } else {
                try {
                    location.checkMinimalRevision();
                } catch (TranslatorError e) {
                    throw TranslatorError.create(e, "Unable to update configuration for Git repository '%s'.\n" +
                            "Review SVN repository configuration or use --rebuild option to rebuild Git repository.", location.getGitPath());
                }
                // -1 means no rebuild revision; any other value rewinds the refs to it before the
                // config update.
                if (getRebuildRevision() != -1) {
                    location.rewindRefs(getRebuildRevision(), repository.getCredentials(), true, true);
                }
                location.updateRepositoryConfig();
                location.updateGitConfig();
                location.writeSvnConfig(true, null);
            }
            if (shouldInstallHooks()) {
                location.installInitialHooks(getUndoer(), hookSettings);
            }
            // Keyed by the location id; these directions are persisted by saveSettings further
            // down.
            settings.setDirection(location.getGitSettings().getLocationId(), direction);
        }

        getListener().startTranslation(config, direction, latestRevision);

        // Each location sync is bracketed by start and finish listener calls, one location after
        // another.
        if (isSyncEnabled()) {
            for (org.tmatesoft.translator.sync2.GitLocation location : locations) {
                getListener().startLocationSync(config, location.getGitSettings(), location.getGitPath());
                location.sync(getPushPolicy(), isResync(), repository.getCredentials(), getListener(), getCancellationCheck());
                getListener().finishLocationSync();
            }
        }

        // Without keepInSync, hooks from installInitialHooks above are removed here, so an import
        // ends with no hooks.
        if (keepInSync && shouldInstallHooks()) {
            repository.syncMetadata(getUndoer());
            for (org.tmatesoft.translator.sync2.GitLocation location : locations) {
                location.installHooksIfNeeded(getUndoer());
                location.lockGitRefs();
            }
        } else {
            for (org.tmatesoft.translator.sync2.GitLocation location : locations) {
                location.removeHooks();
            }
        }

        if (!wasInstalled) {
            markInstalled();
        }
        registerTrial(settings);
        saveRevision(latestRevision, settings);
        settings.delete();
        saveSettings(settings);

        // Only the keep-in-sync install runs the synchronize step and the install command.
        if (keepInSync) {
            synchronize(config);
            runInstallCommand(config);
        }

        getListener().finishTranslation(latestRevision, config);
        onFinish(getListener());
    }
}
