package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;

/**
 * Ignores every sync event, like NoOpSyncListener.
 */
public class EmptySyncListener implements SyncListener {


    public void startTranslation(@NotNull TranslationStart start) {
        // NO OP
    }

    public void onProgressRange(@NotNull ProgressRange range) {
        //NO OP
    }

    public void onTranslation(@NotNull CommitTranslation commit) {
        //NO OP
    }

    public void onSkipCommit(@NotNull SkipCommit skipped) {
        //NO OP
    }

    public void startConflictResolution(@NotNull UnsyncedCommitsStart start) {
        //NO OP
    }

    public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
        //NO OP
    }

    public void doneTranslation(@NotNull TranslationDone done) {
        //NO OP
    }

    public void failedTranslation(TranslationDone done, Throwable error) {
        //NO OP
    }

    public void syncDone(@NotNull SyncCompleted completed) {
        //NO OP
    }

}
