/*
 * Marks the end of a translation in one direction and holds the refs a fetch updated; it converts
 * this to and from message text. The send form carries no refs in its text, so parse always gives
 * it an empty list. The fetch form parses the ref lines that follow FETCH_DONE_TEXT.
 */
package org.tmatesoft.translator.sync;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.sync2.Direction;

public class TranslationDone implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String SEND_DONE_TEXT = "Done sending commits";
    public static final String FETCH_DONE_TEXT = "Done fetching changes, the following refs were updated:";

    @Nullable
    public static TranslationDone parse(@Nullable String message) {
        if (message == null) {
            return null;
        }

        final String trimmedMessage = message.trim();

        if (trimmedMessage.startsWith(SEND_DONE_TEXT)) {
            return new TranslationDone(Direction.GIT_TO_SVN, Collections.<RefUpdate2>emptyList());
        }

        if (trimmedMessage.startsWith(FETCH_DONE_TEXT)) {
            // The trim removes the newline that toString places after FETCH_DONE_TEXT, leaving
            // only the ref lines for RefUpdate2.parseLines.
            final String refs = trimmedMessage.substring(FETCH_DONE_TEXT.length()).trim();
            final List<RefUpdate2> updates = RefUpdate2.parseLines(refs);

            // The parsed list is used as returned, with no emptiness check, unlike
            // SyncCompleted.parse.
            return new TranslationDone(Direction.SVN_TO_GIT, updates);
        }

        return null;
    }

    @NotNull
    private final Direction direction;

    @NotNull
    private final List<RefUpdate2> updatedRefs;

    public TranslationDone(@NotNull Direction direction, @NotNull List<RefUpdate2> updatedRefs) {
        this.direction = direction;
        this.updatedRefs = updatedRefs;
    }

    @NotNull
    public Direction getDirection() {
        return direction;
    }

    @NotNull
    public List<RefUpdate2> getUpdatedRefs() {
        return updatedRefs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TranslationDone that = (TranslationDone) o;

        if (direction != that.direction) return false;
        if (!updatedRefs.equals(that.updatedRefs)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // direction is marked @NotNull, so its hash is taken without the null guard ProgressRange
        // uses.
        int result = direction.hashCode();
        result = 31 * result + updatedRefs.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Only GIT_TO_SVN prints the bare text. Every other direction takes the fetch form, with
        // the refs joined by RefUpdate2.joinLines.
        if (direction == Direction.GIT_TO_SVN) {
            return SEND_DONE_TEXT;
        } else {
            return FETCH_DONE_TEXT + "\n" + RefUpdate2.joinLines(updatedRefs);
        }
    }
}
