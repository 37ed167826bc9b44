/*
 * Moves a mirror's settings from this task's scope to a target scope, which is passed as the task
 * parameters. The run copies the given settings snapshot into new settings for the target and
 * saves them. Afterwards the scheduler is bootstrapped for the target, and a "sync" task is
 * rescheduled there if one was seen. shouldCancel returns true for every task and records the run
 * time of any task named "sync".
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgRepositoryMovedTask extends SgMirrorTask {
    private final SgMirrorService mirrorService;
    /**
     * Zero means no "sync" task has been seen. If several are seen, the last one's time is kept.
     */
    private long syncTime;

    protected SgRepositoryMovedTask(SgTaskScheduler scheduler, String name,
                                 SgMirrorScope scope, long timeToRun,
                                 Object taskParameters, SgMirrorService mirrorService,
                                 EscalatedSecurityContext context)
    {
        super(scheduler, name, scope, timeToRun, taskParameters, context);
        this.mirrorService = mirrorService;
        this.syncTime = 0;
    }

    @Override
    public boolean shouldCancel(SgTask task) {
        // For example, a sync task due at time 5000 sets syncTime to 5000, and postRunSecurely
        // then schedules "sync" for the target at 5000.
        if (task.getName().equals("sync")) {
            syncTime = task.getTimeToRun();
        }

        return true;
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        // The task parameters must be an SgMirrorScope, or this cast throws ClassCastException.
        SgMirrorScope targetRepository = (SgMirrorScope) getParameters();

        mirrorService.createSettings(targetRepository)
                .editor()
                .set(settings)
                .save();

        getLogger().info("settings for " + getScope() + " copied to " + targetRepository);
    }

    @Override
    protected void postRunSecurely(SgSettingsSnapshot settings) {
        SgMirrorScope targetRepository = (SgMirrorScope) getParameters();

        getScheduler().bootstrap(targetRepository, SgBootstrapSchedule.scheduled());

        // A syncTime of 0 means no sync was seen in shouldCancel, so none is scheduled for the
        // target.
        if (syncTime != 0) {
            getLogger().info("sync for " + getScope() + " will be rescheduled for " + targetRepository);
            getScheduler().schedule(targetRepository, "sync", syncTime, null);
        }

        // The base post-run step runs last, after the target has been bootstrapped and any sync
        // has been rescheduled.
        super.postRunSecurely(settings);
    }
}
