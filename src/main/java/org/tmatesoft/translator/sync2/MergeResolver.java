/*
 * Wraps a progress tracker and forwards every progress, event and skip callback to it. Along the
 * way it clears pending unsynced change records once their commit has been translated. attach must
 * run first: it stores the repository session and indexes the batches' change sets by commit id.
 * Until then, callbacks are only forwarded. When an event's path or a skip's skipped entry matches
 * an indexed key, each matching change set has its unsynced ref removed and its note updated with
 * a resolution message. Failures during that work are logged rather than thrown, so the callback
 * caller carries on.
 */
package org.tmatesoft.translator.sync2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.TranslatorException;
import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.RefUpdates;
import com.bridge.core.lib.translation.RepositorySession;
import com.bridge.core.lib.model.SkipRecord;

public class MergeResolver implements EventHandler, ProgressTracker {

    @NotNull
    private final ProgressTracker delegate;
    @NotNull
    private final EventHandler listener;
    /**
     * Receives the full listing in attach and an onEntry call for each unsynced ref removed.
     */
    @NotNull
    final Listener refStore;
    /**
     * Built once in the constructor, so every ref removal and note commit made by this instance
     * carries the same timestamp.
     */
    @NotNull
    private final PersonIdent author;
    /**
     * Keyed by commit id. Each value is a list because several change sets can share one commit.
     */
    @NotNull
    private final Map<Object, List<ChangeSet>> pendingByRef;
    @Nullable
    private RepositorySession repo;

    /**
     * Fills each listener role from the tracker itself when it implements that interface, and
     * otherwise uses the NONE variant. A null tracker becomes ProgressTracker.NONE.
     */
    @NotNull
    public static MergeResolver wrap(@Nullable ProgressTracker tracker) {
        if (tracker == null) {
            tracker = ProgressTracker.NONE;
        }
        EventHandler listener;
        if (tracker instanceof EventHandler) {
            listener = (EventHandler) tracker;
        } else {
            listener = EventHandler.NONE;
        }
        Listener refStore;
        if (tracker instanceof Listener) {
            refStore = (Listener) tracker;
        } else {
            refStore = Listener.NONE;
        }

        return new MergeResolver(tracker, listener, refStore);
    }

    public MergeResolver(@NotNull ProgressTracker delegate, @NotNull EventHandler listener, @NotNull Listener refStore) {
        this.delegate = delegate;
        this.listener = listener;
        this.refStore = refStore;

        // The time and zone come from JGit's SystemReader, so replacing its instance changes the
        // author timestamp.
        long when = SystemReader.getInstance().getCurrentTime();
        int timezone = SystemReader.getInstance().getTimezone(when);
        this.author = new PersonIdent(GitLocation.committerName, "support@vendor.example", when, timezone);

        this.pendingByRef = new HashMap<Object, List<ChangeSet>>();
    }

    public void attach(RepositorySession repo, List<CommitBatch> changes) {
        this.repo = repo;
        // refStore sees the whole listing before any indexing happens.
        refStore.onListing(changes);

        for (CommitBatch batch : changes) {
            for (ChangeSet change : batch.getItems()) {
                // Creates the list on first sight of a commit id and appends later change sets to
                // it.
                if (!pendingByRef.containsKey(change.getCommitId())) {
                    pendingByRef.put(change.getCommitId(), new ArrayList<ChangeSet>());
                }

                pendingByRef.get(change.getCommitId()).add(change);
            }
        }
    }

    public void onProgress(long from, long to) {
        delegate.onProgress(from, to);
    }

    public void onEvent(@NotNull RepositoryEvent commit) {
        // The delegate is notified before any resolution work, so a failure below cannot hide the
        // event from it.
        delegate.onEvent(commit);

        List<ChangeSet> changes = pendingByRef.get(commit.getPath());
        if (changes != null) {
            for (ChangeSet change : changes) {
                markResolved(change, describeCommit(commit));
            }
        }
    }

    public void onSkip(@NotNull SkipEvent merge) {
        delegate.onSkip(merge);

        List<ChangeSet> changes = pendingByRef.get(merge.getSkippedEntry());
        if (changes != null) {
            for (ChangeSet change : changes) {
                markResolved(change, describeMerge(merge));
            }
        }
    }

    private void markResolved(ChangeSet change, @NotNull String message) {
        // Until attach has supplied a repo, nothing is changed.
        if (repo == null) {
            return;
        }

        ResolutionNote resolutionNote = null;

        try {
            // The same text serves as the message for removing the ref and for the note commit.
            String source = "'" + change.getUnsyncedRef() + "' synchronized successfully";
            // The ref is removed before the note is touched. If removal throws, the note stays
            // unchanged and the log asks for the ref to be removed by hand.
            removeRef(change, source);
            resolutionNote = ResolutionNote.open(repo, GitLocation.unsyncedRefName);
            change.readFrom(resolutionNote);
            change.setResolution(message);
            change.writeTo(resolutionNote);
            resolutionNote.commit(author, source);

            AppLogger.getLogger().info("Resolved %s: %s", change, message);
        } catch (TranslatorException e) {
            AppLogger.getLogger().info(e, "Failed to mark %s as resolved; remove ref %s manually", new Object[] { change, change.getUnsyncedRef() });
        } finally {
            if (resolutionNote != null) {
                // Closes the note on every path once it has been opened.
                resolutionNote.close();
            }
        }
    }

    private void removeRef(ChangeSet change, String note) throws TranslatorException {
        if (repo == null) {
            return;
        }

        try {
            // Passes null as the new value for the unsynced ref. The returned id is compared with
            // the change's commit id, and a mismatch is only logged as a possible race.
            SkipRecord recReservation = RefUpdates.updateWithMessage(repo.getContext(), change.getUnsyncedRef(), null, true, author, note);
            refStore.onEntry(change);
            if (recReservation != null && !recReservation.equals(change.getCommitId())) {
                String details = recReservation.toString();
                AppLogger.getLogger().info("Possible race condition: ref %s unexpectedly refers to %s", change.getOriginalRef(), details);
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e, "Failed to remove %s", change.getUnsyncedRef());
        }
    }

    private String describeCommit(RepositoryEvent commit) {
        return "Unsynced changes (commit '" + commit.getPath() + "') have been translated to revision " + commit.getRevision();
    }

    private String describeMerge(SkipEvent merge) {
        return "Unsynced changes have been merged to commit '" + merge.getTranslator().getPath() + "' and translated to revision "
                + merge.getTranslator().getRevision();
    }

    /**
     * Forwards to listener, not to delegate.
     */
    public void onRefUpdate(RefUpdate2 ref) {
        listener.onRefUpdate(ref);
    }
}
