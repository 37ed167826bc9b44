/*
 * Starts or resumes mirroring for a repository in the PAUSED or CONFIGURED stage. For a CONFIGURED
 * repository it first writes the user configuration and installs the mirror under a backup, then
 * unpauses. After a successful run it sets the import flag from the task name and schedules
 * "sync". A failed run restores the backup and leaves the mirror paused.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgStartTask extends SgRepositoryTask {

    public SgStartTask(SgTaskScheduler taskScheduler, String taskName, SgMirrorScope scope, long waitFor, Object stateToken, SgMirrorService mirrorService, EscalatedSecurityContext taskSecurityContext) {
        super(taskScheduler, taskName, scope, waitFor, stateToken, mirrorService, taskSecurityContext);
    }

    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.PAUSED, SgMirrorStage.CONFIGURED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        if (isStartImportCommand()) {
            setProgressMessage("Starting import...", 100);
        } else {
            setProgressMessage("Starting synchronization...", 100);
        }

        // Only a CONFIGURED repository is installed. The backup is taken before any file is
        // rewritten and deleted only after the editor's settings are saved, so a failure partway
        // leaves it for rollbackSecurely to restore.
        if (getStage() == SgMirrorStage.CONFIGURED) {
            backupConfiguration();

            updateUserConfiguration(getUserSettings());
            getSettingsEditor().set(getUserSettings(), SgMirrorOption.USER);
            install(getSettingsEditor());
            getSettingsEditor().save();

            getBackup().delete();
        }

        setPaused(false);
        setMessage(null);
    }

    private boolean isStartImportCommand() {
        return "start-import".equals(getName());
    }

    @Override
    protected void rollbackSecurely(SgSettingsSnapshot settings) {
        getBackup().restore();
        setPaused(true);
    }

    /**
     * Only a successful run that left the mirror unpaused goes on. It sets the import flag, which
     * is true only for the task named start-import, and then schedules sync.
     */
    @Override
    protected void postRunSecurely(SgSettingsSnapshot settings) {
        if (getState() == SgTaskState.SUCCESS && !isPaused()) {
            setImportAndPaused(isStartImportCommand(), false);
            schedule("sync");
        }
    }
}
