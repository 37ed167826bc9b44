/*
 * Applies the user's settings for a repository in the INSTALLED, CONFIGURED or PAUSED stage. It
 * first takes a backup and updates the user configuration. It then writes the user settings
 * snapshot through the settings editor, installs unless the stage is CONFIGURED, saves, and
 * deletes the backup. Rollback restores that backup before the base rollback runs. After a
 * successful run, a "sync" task is scheduled when the mirror is not paused and the SVN fetch
 * interval is positive.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgRepositoryApplyTask extends SgRepositoryTask {
    public SgRepositoryApplyTask(SgTaskScheduler scheduler, String name,
                                 SgMirrorScope scope, long timeToRun,
                                 Object taskParameters, SgMirrorService mirrorService,
                                 EscalatedSecurityContext context)
    {
        super(scheduler, name, scope, timeToRun, taskParameters, mirrorService, context);
    }

    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INSTALLED, SgMirrorStage.CONFIGURED, SgMirrorStage.PAUSED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        setProgressMessage("Applying configuration...", 100);

        // The backup is taken before any change and deleted only after save(). If a step in
        // between throws, the backup remains for rollback to restore.
        backupConfiguration();

        SgSettingsSnapshot userSettings = getUserSettings();
        updateUserConfiguration(userSettings);

        getSettingsEditor().set(userSettings, SgMirrorOption.USER);

        // INSTALLED and PAUSED run install on the editor before saving; CONFIGURED only saves the
        // new user settings.
        if (getStage() != SgMirrorStage.CONFIGURED) {
            install(getSettingsEditor());
        }

        getSettingsEditor().save();

        getBackup().delete();
        setMessage("Configuration changes applied");
    }

    @Override
    protected void postRunSecurely(SgSettingsSnapshot settings) {
        // An interval of 0 or less schedules no sync, nor does a paused mirror.
        if (!isPaused() && getUserSettings().get(SgMirrorOption.SVN_FETCH_INTERVAL) > 0) {
            schedule("sync");
        }
    }

    @Override
    public void rollback(SgSettingsSnapshot settings) {
        // The backup is restored before the base rollback.
        getBackup().restore();
        super.rollback(settings);
    }
}
