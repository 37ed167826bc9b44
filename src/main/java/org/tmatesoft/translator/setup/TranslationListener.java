/*
 * Turns translation callbacks into SyncListener events. A stage begins with onTranslationStart or
 * onConflictResolutionStart, which set the current direction; ref updates gathered during the
 * stage are handed over when it ends, after which the list is replaced and the direction cleared.
 * Change sets reported through onEntry are remembered as ignored and left out of the change sets
 * sent at conflict-resolution end and at sync end, the latter taken from the batches last passed
 * to onListing. The mutable fields carry no synchronization.
 */
package org.tmatesoft.translator.setup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.sync.ProgressRange;
import org.tmatesoft.translator.sync.SkipCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;
import org.tmatesoft.translator.sync2.ChangeSet;
import org.tmatesoft.translator.sync2.CommitBatch;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.EventHandler;
import org.tmatesoft.translator.sync2.Listener;
import org.tmatesoft.translator.sync2.ProgressTracker;
import org.tmatesoft.translator.sync2.RepositoryEvent;
import org.tmatesoft.translator.sync2.SkipEvent;

public class TranslationListener implements Listener, EventHandler, ProgressTracker {

    @NotNull private final SyncListener listener;

    /**
     * Null between stages; progress reported then is attributed to SVN_TO_GIT.
     */
    private Direction currentStage = null;
    /**
     * Ref updates of the current stage; after each hand-off it is replaced by a new list rather
     * than cleared, so this class never changes a list it has passed on.
     */
    @NotNull private List events = new ArrayList();

    /**
     * Empty until onListing, then the batch list exactly as given, not a copy.
     */
    @NotNull private List syncedLocations = Collections.emptyList();
    /**
     * Grows for the object's whole lifetime; nothing here removes entries.
     */
    @NotNull private Set ignoredEntries = new HashSet();

    public TranslationListener(@NotNull SyncListener listener) {
        this.listener = listener;
    }

    public void onTranslationStart(@NotNull Direction stage) {
        currentStage = stage;
        listener.startTranslation(new TranslationStart(stage));
    }

    public void onTranslationDone(@NotNull Direction direction) {
        listener.doneTranslation(new TranslationDone(direction, events));
        events = new ArrayList();
        currentStage = null;
    }

    public void onTranslationFailed(@NotNull Direction direction, Throwable e) {
        listener.failedTranslation(new TranslationDone(direction, events), e);
        events = new ArrayList();
        currentStage = null;
    }

    public void onConflictResolutionStart(@NotNull Direction direction, @NotNull CommitBatch batch) {
        currentStage = direction;
        listener.startConflictResolution(new UnsyncedCommitsStart(direction, batch));
    }

    public void onConflictResolutionDone(@NotNull Direction direction, @NotNull CommitBatch evicted) {
        // Only the evicted batch is reported, filtered by the ignored set.
        final List<ChangeSet> entries = collectEntries(Collections.singletonList(evicted));
        listener.doneConflictResolution(new UnsyncedCommitsDone(direction, events, entries));
        events = new ArrayList();
        currentStage = null;
    }

    /**
     * Unlike the other end callbacks, leaves the pending ref updates in place.
     */
    public void onSyncDone() {
        final List<ChangeSet> entries = collectEntries(syncedLocations);
        listener.syncDone(new SyncCompleted(entries));
        currentStage = null;
    }

    // Gathers the change sets of all batches, leaving out the ignored ones.
    @NotNull
    private List collectEntries(List locations) {
        if (locations.isEmpty()) return Collections.emptyList();
        final ArrayList<ChangeSet> entries = new ArrayList<ChangeSet>();

        for (Iterator unsyncedCommits = locations.iterator(); unsyncedCommits.hasNext(); ) {
            // Each element must be a CommitBatch, or the cast throws ClassCastException.
            CommitBatch list = (CommitBatch) unsyncedCommits.next();
            for (ChangeSet entry : list.getItems()) {
                // Membership relies on ChangeSet's equals and hashCode.
                if (!ignoredEntries.contains(entry)) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    @Override
    public void onListing(@NotNull List locations) {
        syncedLocations = locations;
    }

    @Override
    public void onEntry(@NotNull ChangeSet entry) {
        ignoredEntries.add(entry);
    }

    @Override
    public void onRefUpdate(RefUpdate2 event) {
        events.add(event);
    }

    @Override
    public void onProgress(long currentTimestamp, long endTimestamp) {
        // Progress arriving before any stage starts, or after one ends, is reported as SVN_TO_GIT.
        final Direction stage = currentStage == null ? Direction.SVN_TO_GIT : currentStage;
        listener.onProgressRange(new ProgressRange(stage, currentTimestamp, endTimestamp));
    }

    @Override
    public void onEvent(@NotNull RepositoryEvent event) {
        listener.onTranslation(new CommitTranslation(event.getOptions(), event.getRevision(), event.getPath(), event.getNotes().getPath()));
    }

    @Override
    public void onSkip(@NotNull SkipEvent skipEvent) {
        listener.onSkipCommit(SkipCommit.fromCommit(skipEvent));
    }
}
