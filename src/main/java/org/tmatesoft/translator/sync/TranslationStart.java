/*
 * Announces that a translation is starting in one direction and converts that to and from one
 * prefix of text; the direction is its only state.
 */
package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.Direction;

public class TranslationStart implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String TRANSLATION_SEND_PREFIX = "Trying to send commits";
    public static final String TRANSLATION_FETCH_PREFIX = "Trying to fetch changes";

    @Nullable
    public static TranslationStart parse(@Nullable String message) {
        if (message == null) {
            return null;
        }

        final String trimmedMessage = message.trim();

        // Prefixes are matched with startsWith, so extra words may follow them. The
        // unsynced-commit prefixes of UnsyncedCommitsStart differ right after "Trying to send "
        // and "Trying to fetch ", so "Trying to send unsynced commits:" does not match here.
        if (trimmedMessage.startsWith(TRANSLATION_SEND_PREFIX)) {

            return new TranslationStart(Direction.GIT_TO_SVN);

        }

        if (trimmedMessage.startsWith(TRANSLATION_FETCH_PREFIX)) {

            return new TranslationStart(Direction.SVN_TO_GIT);

        }

        return null;
    }

    @NotNull
    private final Direction direction;

    public TranslationStart(@NotNull Direction direction) {
        this.direction = direction;
    }

    @NotNull
    public Direction getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TranslationStart that = (TranslationStart) o;

        if (direction != that.direction) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return direction.hashCode();
    }

    @Override
    public String toString() {
        if (direction == Direction.GIT_TO_SVN) {
            // toString prints only the prefix, which parse maps back to the same direction.
            return TRANSLATION_SEND_PREFIX;
        } else {
            return TRANSLATION_FETCH_PREFIX;
        }
    }
}
