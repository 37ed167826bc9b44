/*
 * Routes each SyncMessage to the SyncListener method for its concrete type. This is the reverse of
 * DelegatingSyncListener.
 */
package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;

public class MessageDispatcher implements SyncMessageSink {

    @NotNull
    private final SyncListener listener;

    public MessageDispatcher(@NotNull SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(@NotNull SyncMessage message) {
        // The instanceof chain stops at the first match. A message of none of the eight listed
        // types raises AssertionError, an Error that handlers catching only Exception will not
        // catch. No branch calls failedTranslation, so that callback is never reached through this
        // dispatcher.
        if (message instanceof TranslationStart) {
            listener.startTranslation((TranslationStart) message);
        } else if (message instanceof TranslationDone) {
            listener.doneTranslation((TranslationDone) message);
        } else if (message instanceof ProgressRange) {
            listener.onProgressRange((ProgressRange) message);
        } else if (message instanceof SkipCommit) {
            listener.onSkipCommit((SkipCommit) message);
        } else if (message instanceof UnsyncedCommitsStart) {
            listener.startConflictResolution((UnsyncedCommitsStart) message);
        } else if (message instanceof UnsyncedCommitsDone) {
            listener.doneConflictResolution((UnsyncedCommitsDone) message);
        } else if (message instanceof CommitTranslation) {
            listener.onTranslation((CommitTranslation) message);
        } else if (message instanceof SyncCompleted) {
            listener.syncDone((SyncCompleted) message);
        } else {
            throw new AssertionError("Unknown sync message type: " + message);
        }
    }
}
