package org.tmatesoft.translator.event;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.ProgressRange;
import org.tmatesoft.translator.sync.SkipCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.SyncMessage;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;

/**
 * Reads a sync message back from the text its toString() gave, as sent by the daemon in MESSAGE
 * packets.
 */
public class SyncMessageParser {

    private SyncMessageParser() {
    }

    /**
     * Tries each message type's parse in turn; null when none of them reads the text.
     */
    @Nullable
    public static SyncMessage parse(@Nullable String text) {
        if (text == null) {
            return null;
        }
        SyncMessage message = UnsyncedCommitsStart.parse(text);
        if (message == null) {
            message = UnsyncedCommitsDone.parse(text);
        }
        if (message == null) {
            message = TranslationStart.parse(text);
        }
        if (message == null) {
            message = TranslationDone.parse(text);
        }
        if (message == null) {
            message = ProgressRange.parse(text);
        }
        if (message == null) {
            message = CommitTranslation.parse(text);
        }
        if (message == null) {
            message = SkipCommit.parse(text);
        }
        if (message == null) {
            message = SyncCompleted.parse(text);
        }
        return message;
    }
}
