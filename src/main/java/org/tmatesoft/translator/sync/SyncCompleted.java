/*
 * Reports the end of a sync together with the commits still unsynced, and converts it to and from
 * its message text. An empty list means success, and parse returns the shared EMPTY instance for
 * it.
 */
package org.tmatesoft.translator.sync;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.ChangeSet;

public class SyncCompleted implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final SyncCompleted EMPTY = new SyncCompleted(Collections.<ChangeSet>emptyList());

    public static final String SUCCESS_TEXT = "Sync completed successfully";
    public static final String ABNORMAL_TEXT = "Sync completed abnormally; the following unsynced commits remain:";

    @Nullable
    public static SyncCompleted parse(String message) {
        if (message == null) {
            return null;
        }

        final String trimmedMessage = message.trim();

        // startsWith lets trailing text follow the phrase, so "Sync completed successfully." is
        // accepted too.
        if (trimmedMessage.startsWith(SUCCESS_TEXT)) {
            return EMPTY;
        }

        if (trimmedMessage.startsWith(ABNORMAL_TEXT)) {
            // The trim drops the newline that toString puts after the prefix, so the formatted
            // list reaches ChangeSet.parse as written.
            final String commitsPart = trimmedMessage.substring(ABNORMAL_TEXT.length()).trim();

            final List<ChangeSet> changeSets = ChangeSet.parse(commitsPart);

            // An abnormal message that lists no commits yields null, since an empty list would
            // read as success.
            if (changeSets == null || changeSets.isEmpty()) {
                return null;
            }

            return new SyncCompleted(changeSets);
        }

        return null;
    }

    @NotNull
    private final List<ChangeSet> remainingCommits;

    public SyncCompleted(@NotNull List<ChangeSet> remainingCommits) {
        this.remainingCommits = remainingCommits;
    }

    @NotNull
    public List<ChangeSet> getRemainingCommits() {
        return remainingCommits;
    }

    public boolean isSuccessful() {
        return remainingCommits.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncCompleted that = (SyncCompleted) o;

        // Equality depends only on the list, so EMPTY equals any instance built with an empty
        // list.
        if (!remainingCommits.equals(that.remainingCommits)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return remainingCommits.hashCode();
    }

    @Override
    public String toString() {
        if (remainingCommits.isEmpty()) {
            return SUCCESS_TEXT;
        } else {
            return ABNORMAL_TEXT + "\n" + ChangeSet.format(remainingCommits);
        }
    }
}
