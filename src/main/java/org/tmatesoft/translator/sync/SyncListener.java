package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;

/**
 * Callbacks of one sync: its start, the revision range, each translated or skipped commit, the
 * handling of unsynced commits, its end or failure, and the final result.
 */
public interface SyncListener {

    /**
     * A listener that ignores every event.
     */
    SyncListener NO_OP = new NoOpSyncListener();

    void startTranslation(@NotNull TranslationStart start);

    void onProgressRange(@NotNull ProgressRange range);

    void onTranslation(@NotNull CommitTranslation commit);

    void onSkipCommit(@NotNull SkipCommit skipped);

    void startConflictResolution(@NotNull UnsyncedCommitsStart start);

    void doneConflictResolution(@NotNull UnsyncedCommitsDone done);

    void doneTranslation(@NotNull TranslationDone done);

    void failedTranslation(TranslationDone done, Throwable error);

    void syncDone(@NotNull SyncCompleted completed);
}
