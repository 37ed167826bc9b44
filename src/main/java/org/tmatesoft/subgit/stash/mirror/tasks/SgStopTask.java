/*
 * Pauses an INSTALLED mirror. Running sets the paused flag and rollback clears it again.
 * Afterwards a sync is scheduled only if the mirror ended up unpaused.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgStopTask extends SgRepositoryTask {

    public SgStopTask(SgTaskScheduler taskScheduler, String taskName, SgMirrorScope scope, long waitFor, Object stateToken, SgMirrorService mirrorService, EscalatedSecurityContext taskSecurityContext) {
        super(taskScheduler, taskName, scope, waitFor, stateToken, mirrorService, taskSecurityContext);
    }

    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INSTALLED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        setProgressMessage("Pausing synchronization...", 100);

        setPaused(true);
        setMessage(null);
    }

    @Override
    protected void rollbackSecurely(SgSettingsSnapshot settings) {
        setPaused(false);
    }

    /**
     * A successful run has set the flag, so no sync follows; a rolled-back run leaves the mirror
     * unpaused and sync resumes.
     */
    @Override
    protected void postRunSecurely(SgSettingsSnapshot settings) {
        if (!isPaused()) {
            schedule("sync");
        }
    }
}
