/*
 * Implements every SyncListener callback with an empty body, so any event given to it is dropped.
 * It can stand wherever a listener is required but no reaction is wanted, for example as the
 * target of a MessageDispatcher.
 */
package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;

public class NoOpSyncListener implements SyncListener {

    @SuppressWarnings("unused")
    public void startTranslation(@NotNull TranslationStart start) {
        // NO OP
    }

    @SuppressWarnings("unused")
    public void onProgressRange(@NotNull ProgressRange range) {
        //NO OP
    }

    @SuppressWarnings("unused")
    public void onTranslation(@NotNull CommitTranslation commit) {
        //NO OP
    }

    @SuppressWarnings("unused")
    public void onSkipCommit(@NotNull SkipCommit skipped) {
        //NO OP
    }

    @SuppressWarnings("unused")
    public void startConflictResolution(@NotNull UnsyncedCommitsStart start) {
        //NO OP
    }

    @SuppressWarnings("unused")
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
        //NO OP
    }

    @SuppressWarnings("unused")
    public void doneTranslation(@NotNull TranslationDone done) {
        //NO OP
    }

    /**
     * Neither parameter is read, so a null TranslationDone or Throwable does no harm here.
     */
    @SuppressWarnings("unused")
    public void failedTranslation(TranslationDone done, Throwable error) {
        //NO OP
    }

    @SuppressWarnings("unused")
    public void syncDone(@NotNull SyncCompleted completed) {
        //NO OP
    }


}
