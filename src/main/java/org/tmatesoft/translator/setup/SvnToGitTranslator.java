/*
 * Runs one SVN-to-Git synchronization. It checks the directory and its configuration, optionally
 * backs up, installs runtime and native libraries with undo support, and initializes the
 * translator from the loaded launch configuration. It then collects changes, syncs locations up to
 * the latest SVN revision, and records that revision. The listener is notified at start and
 * finish.
 */
package org.tmatesoft.translator.setup;

import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.Toggle;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnToGitTranslator extends SyncCommand {

    protected SvnToGitTranslator(SubGitRepository repo) {
        super(repo);
    }

    @Override
    public void execute() throws TranslatorException {
        checkDirectory();
        checkConfigured();

        if (isBackupEnabled()) {
            backupRepository();
        }

        getContext().install(getUndoer(), Toggle.TRUE);
        getContext().installNativeLibs(getUndoer());

        final LaunchConfiguration configuration = getContext().loadRepositoryInfo();
        getTranslator().initialize(configuration);
        final Direction process = Direction.SVN_TO_GIT;

        checkConfiguration(configuration);
        final ChangeSet changeSet = collectChanges(configuration, process);
        final long maxRevision = getContext().getLatestRevision(configuration);

        getListener().startTranslation(configuration, process, maxRevision);

        final RegistrationSettings registrationSettings = RegistrationSettings.fromRepository(getContext().getEnvironment(), getLayout());

        syncLocations(registrationSettings, process, changeSet, true);

        finishSync(configuration);
        // The revision is recorded only after finishSync completes, using the value read before
        // syncing began.
        saveRevision(maxRevision, registrationSettings);

        // Layout verification runs after the revision is saved, and its failures are only logged,
        // so they do not fail a completed sync.
        try {
            getTranslator().verifyLayout();
        } catch (TranslatorException e) {
            AppLogger.getLogger().info(e);
        }

        getListener().finishTranslation(maxRevision, configuration);
    }

}
