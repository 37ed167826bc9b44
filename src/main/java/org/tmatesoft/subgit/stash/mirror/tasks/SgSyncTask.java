/*
 * Runs one synchronization or import pass for an INSTALLED mirror and listens to the translator's
 * events during it. Translation and conflict-resolution events add their updated refs to two sets
 * and drive a progress message from the last reported revision range. After the push, the sets are
 * merged, cleared and passed to the repository refresh. postRunSecurely decides what follows: an
 * import ends paused after success, otherwise a new sync may be scheduled after the fetch
 * interval, and a cancelled run pauses the mirror.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import lombok.SneakyThrows;
import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;

import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.setup.MirrorSync;

public class SgSyncTask extends SgRepositoryTask implements SyncListener {

    /**
     * Filled by the listener callbacks during pushRepository and emptied in doSync's finally
     * block.
     */
    private final Set updatedRefs;
    private final Set conflictedRefs;
    private final ProgressRange progressRange;

    /**
     * Set on each run from the import flag and used as the first argument of every progress
     * message.
     */
    private String readableOperationName;


    public SgSyncTask(SgTaskScheduler taskScheduler, String taskName, SgMirrorScope scope, long waitFor, Object stateToken, SgMirrorService mirrorService, EscalatedSecurityContext taskSecurityContext) {
        super(taskScheduler, taskName, scope, waitFor, stateToken, mirrorService, taskSecurityContext);

        this.updatedRefs = new HashSet();
        this.conflictedRefs = new HashSet();
        this.progressRange = new ProgressRange();
    }

    /**
     * Returns false only for tasks named push, apply, unsynced-remove or unsynced-restore; any
     * other name gives true.
     */
    @Override
    public boolean shouldCancel(SgTask task) {
        return !"push".equals(task.getName()) && !"apply".equals(task.getName()) && !"unsynced-remove".equals(task.getName()) && !"unsynced-restore".equals(task.getName());
    }

    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INSTALLED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        readableOperationName = isImport() ? "Importing" : "Synchronizing";

        runSyncCommands(settings);
    }

    protected void runSyncCommands(SgSettingsSnapshot settings) {
        setProgressMessage("%s...", 100, readableOperationName);
        // Passes an empty ref list here; doSync is protected, so other callers can pass their own
        // names.
        doSync(settings, Collections.emptyList());
    }

    /**
     * The SYNCED timestamp is stored only when pushRepository returns normally. The finally block
     * runs even on failure, so refs updated before an error are still refreshed.
     */
    @SneakyThrows
    protected void doSync(SgSettingsSnapshot settings, Collection refNames) {
        Collection changedRefs = new HashSet();

        MirrorSync repository = createProxySync(settings);

        try {
            preSync(repository.getSettings());
            repository.pushRepository(this, new ArrayList(refNames));

            SgSettings resultSettings = getMirrorService().createSettings(getScope());
            resultSettings.set(SgMirrorOption.SYNCED, System.currentTimeMillis());
        } finally {
            // On SHUTDOWN the refresh and license update are skipped and the ref sets are left as
            // they are.
            if (getState() != SgTaskState.SHUTDOWN) {
                changedRefs.addAll(updatedRefs);
                changedRefs.addAll(conflictedRefs);

                // Clearing after the copy means the next run of this task starts with empty sets.
                updatedRefs.clear();
                conflictedRefs.clear();

                AppLogger.getLogger().info("about to refresh repository");
                for (RefUpdate2 refDelta : (Collection<RefUpdate2>)changedRefs) {
                    AppLogger.getLogger().info("    ref delta: " + refDelta);
                }

                getMirrorService().forceRepositoryRefresh(getRepository(), changedRefs);
                getMirrorService().getLicenseManager().updateLicenseInfo(getRepositoryDirectory());
            }
        }
    }

    /**
     * An empty hook, called with the sync's settings before the push, that subclasses may
     * override.
     */
    protected void preSync(@NotNull LaunchConfiguration repo) {
    }

    /**
     * Uses the repository's reader as the sync, with this task as its cancellation check and the
     * authors mapping loaded for the repository area.
     */
    @NotNull
    protected MirrorSync createProxySync(SgSettings settings) {
        MirrorSync sync = (MirrorSync) (Object) createProxyRepository(settings).getReader();
        sync.setCancellationCheck(this);
        sync.setAuthProvider(getMirrorService().getAuthorsService().loadAuthorsMapping(settings, getRepositoryArea()));
        return sync;
    }

    /**
     * A successful import turns import off and pauses the mirror. Any other SUCCESS or FAILED run
     * reschedules sync when SVN_FETCH_INTERVAL is positive, counted in seconds, so 60 gives a run
     * 60000 ms from now. CANCELLED pauses the mirror, and any other state schedules nothing.
     */
    @Override
    public void postRunSecurely(SgSettingsSnapshot settings) {
        SgTaskState state = getState();

        if (state == SgTaskState.SUCCESS || state == SgTaskState.FAILED) {
            if (state == SgTaskState.SUCCESS && isImport()) {
                setImportAndPaused(false, true);
            } else if ((Integer) settings.get(SgMirrorOption.SVN_FETCH_INTERVAL) > 0) {
                Integer interval = (Integer) settings.get(SgMirrorOption.SVN_FETCH_INTERVAL);
                schedule("sync", System.currentTimeMillis() + interval * 1000);
            }
        } else if (state == SgTaskState.CANCELLED) {
            setPaused(true);
        }
    }

    /**
     * The range is reset at the start and end of each phase, so a range from an earlier phase is
     * not applied to later revisions.
     */
    @Override
    public void startTranslation(@NotNull TranslationStart e) {
        progressRange.reset();
    }

    @Override
    public void onProgressRange(@NotNull org.tmatesoft.translator.sync.ProgressRange message) {
        AppLogger.getLogger().info("progress range: " + message);
        progressRange.setRangeMessage(message);
    }

    /**
     * Only SVN-to-Git translations with a known range show a percentage, and the total shown is
     * the range's end revision. Git-to-SVN translations name the commit and report 100.
     */
    @Override
    public void onTranslation(@NotNull CommitTranslation m) {
        if (m.getDirection() == Direction.SVN_TO_GIT) {
            if (progressRange != null && progressRange.getTotal() > 0) {
                int percentage = progressRange.computeProgress(m.getRevision());
                setProgressMessage("%s, revision %s of %s translated...", percentage, readableOperationName, m.getRevision(), progressRange.getTotal());
            } else {
                setProgressMessage("%s, revision %s translated...", 100, readableOperationName, m.getRevision());
            }
        } else {
            setProgressMessage("%s, commit %s translated...", 100, readableOperationName, m.getCommit());
        }
    }

    @Override
    public void onSkipCommit(@NotNull org.tmatesoft.translator.sync.SkipCommit message) {
    }

    @Override
    public void startConflictResolution(@NotNull org.tmatesoft.translator.sync.UnsyncedCommitsStart conflict) {
        progressRange.reset();
    }

    @Override
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone conflictResolution) {
        conflictedRefs.addAll(conflictResolution.getUpdatedRefs());
        progressRange.reset();
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone translation) {
        updatedRefs.addAll(translation.getUpdatedRefs());
        progressRange.reset();
    }

    @Override
    public void syncDone(@NotNull SyncCompleted syncSummary) {
        progressRange.reset();
    }

    /**
     * Refs updated before the failure are still collected, so the refresh covers them.
     */
    @Override
    public void failedTranslation(TranslationDone e, Throwable t) {
        updatedRefs.addAll(e.getUpdatedRefs());
        progressRange.reset();
    }

    /**
     * Holds the last range message from the translator; null means no range is known.
     */
    static class ProgressRange {
        private org.tmatesoft.translator.sync.ProgressRange rangeMessage;

        public void setRangeMessage(org.tmatesoft.translator.sync.ProgressRange rangeMessage) {
            this.rangeMessage = rangeMessage;
        }

        public void reset() {
            setRangeMessage(null);
        }

        /**
         * Truncated percentage of revision within [getFromRevision(), getToRevision()). An empty range or a revision outside it
         * gives 100. For example, getFromRevision()=100, getToRevision()=300 and revision 150 give 25.
         */
        public int computeProgress(long revision) {
            if (rangeMessage == null) {
                return 100;
            }

            long range = rangeMessage.getToRevision() - rangeMessage.getFromRevision();
            if (range <= 0) {
                return 100;
            }

            long offset = revision - rangeMessage.getFromRevision();
            if (offset < 0 || offset >= range) {
                return 100;
            }

            return (int)(offset / (double)range * 100);
        }

        /**
         * Returns -1 when no range is known, which makes onTranslation fall back to the message
         * without a total.
         */
        public long getTotal() {
            return rangeMessage != null ? rangeMessage.getToRevision() : -1;
        }
    }
}
