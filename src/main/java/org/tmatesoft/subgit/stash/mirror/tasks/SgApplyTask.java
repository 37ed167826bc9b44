/*
 * Applies saved user settings when the task's scope is global; other scopes do only what the
 * parent runSecurely does. It backs up the global authors file, sets the log level, writes the new
 * authors content, and resizes the "core" pool to the configured maximum runner count. It then
 * saves the settings under the USER option and deletes the backup. If a step fails, rollback
 * restores the backup before delegating to the parent rollback, so the previous authors file can
 * be recovered.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.io.File;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgBackup;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;

public class SgApplyTask extends SgMirrorTask {

    private final SgMirrorService mirrorService;

    private final SgBackup backup;

    protected SgApplyTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long creationTime,
                          Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext context) {
        super(scheduler, name, scope, creationTime, parameters, context);
        this.mirrorService = mirrorService;

        this.backup = new SgBackup();
    }

    /**
     * No later submission cancels a pending apply task.
     */
    public boolean shouldCancel(SgTask newlySubmittedTask) {
        return false;
    }

    protected void runSecurely(SgSettingsSnapshot snapshot) {
        super.runSecurely(snapshot);

        SgMirrorScope scope = getScope();
        if (scope.isGlobal()) {
            File authorsFile = mirrorService.getAuthorsService().getGlobalAuthorsFile();

            // The backup is taken before the authors file is overwritten so that rollback can put
            // the old content back.
            backup.backup(authorsFile);

            mirrorService.setLogLevel(getUserSettings().get(SgMirrorOption.LOG_LEVEL));
            String authors = getUserSettings().get(SgMirrorOption.AUTHORS);
            mirrorService.writeTextFileContents(authorsFile, authors);

            SgSchedulerOptions schedulerOptions = getUserSettings().get(SgMirrorOption.SCHEDULER_OPTIONS);
            getScheduler().setExecutorPoolSize("core", schedulerOptions.getMaxRunnersCount());

            getSettingsEditor().set(getUserSettings(), SgMirrorOption.USER).save();

            // Reached only when every step above completed without throwing.
            backup.delete();
        }
    }

    public void rollback(SgSettingsSnapshot snapshot) {
        // The authors file is restored before the parent rollback runs.
        backup.restore();
        super.rollback(snapshot);
    }

}
