/*
 * Turns each SyncListener callback into one call to a SyncMessageSink, passing the event object
 * itself as the message. MessageDispatcher performs the reverse mapping, so the two can carry
 * listener calls through a sink.
 */
package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelegatingSyncListener implements SyncListener {

    @NotNull
    private final SyncMessageSink sink;

    public DelegatingSyncListener(@Nullable SyncMessageSink sink) {
        // A null sink is replaced by SyncMessageSink.NO_OP, so the callbacks never need a null
        // check.
        this.sink = sink == null
                ? SyncMessageSink.NO_OP
                : sink;
    }

    @Override
    public void startTranslation(@NotNull TranslationStart start) {
        sink.accept(start);
    }

    @Override
    public void onProgressRange(@NotNull ProgressRange range) {
        sink.accept(range);
    }

    @Override
    public void onTranslation(@NotNull CommitTranslation commit) {
        sink.accept(commit);
    }

    @Override
    public void onSkipCommit(@NotNull SkipCommit skipped) {
        sink.accept(skipped);
    }

    @Override
    public void startConflictResolution(@NotNull UnsyncedCommitsStart start) {
        sink.accept(start);
    }

    @Override
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
        sink.accept(done);
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone done) {
        sink.accept(done);
    }

    /**
     * Unlike the other callbacks, this one passes nothing to the sink, so neither the
     * TranslationDone nor the Throwable reaches it.
     */
    @Override
    public void failedTranslation(TranslationDone done, Throwable error) {

    }

    @Override
    public void syncDone(@NotNull SyncCompleted completed) {
        sink.accept(completed);
    }
}
