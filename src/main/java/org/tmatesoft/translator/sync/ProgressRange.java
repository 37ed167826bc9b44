/*
 * Models the revision range of a sync step and converts it to and from one line of progress text.
 * parse tries the fetch pattern, then the send pattern, against the whole trimmed message, and
 * returns null when neither matches. toString writes the same two shapes back, so values made by
 * parse survive a round trip.
 */
package org.tmatesoft.translator.sync;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.Direction;

public class ProgressRange implements SyncMessage {

    private static final long serialVersionUID = 1L;

    private static final Pattern FETCH_PATTERN = Pattern.compile("Fetching\\s+revisions\\s+from\\s+r(\\d+)\\s+to\\s+r(\\d+)");
    private static final Pattern SEND_PATTERN = Pattern.compile("Sending\\s+(\\d+)\\s+commits");

    @Nullable
    public static ProgressRange parse(@Nullable String message) {
        if (message == null) {
            return null;
        }

        final String trimmedMessage = message.trim();

        try {
            final Matcher fetchMatcher = FETCH_PATTERN.matcher(trimmedMessage);

            // matches() needs the whole trimmed text to fit the pattern, so "Fetching revisions
            // from r10 to r25" gives SVN_TO_GIT, 10, 25, while any trailing word makes it fail.
            if (fetchMatcher.matches()) {
                String firstGroup = fetchMatcher.group(1);
                String secondGroup = fetchMatcher.group(2);

                if (firstGroup != null && secondGroup != null) {
                    return new ProgressRange(Direction.SVN_TO_GIT,
                            Long.parseLong(firstGroup),
                            Long.parseLong(secondGroup));
                }
            }

            final Matcher sendMatcher = SEND_PATTERN.matcher(trimmedMessage);

            if (sendMatcher.matches()) {
                String firstGroup = sendMatcher.group(1);

                if (firstGroup != null) {
                    // The send form carries only a count, so it is stored as the range 0 to n:
                    // "Sending 7 commits" gives GIT_TO_SVN, 0, 7.
                    return new ProgressRange(Direction.GIT_TO_SVN,
                            0,
                            Long.parseLong(firstGroup));
                }
            }

            return null;
        } catch (Throwable th) {
            AppLogger.getLogger().info(th, "Failed to parse message '%s'", trimmedMessage);

            return null;
        }

    }

    private final Direction direction;
    private final long fromRevision;
    private final long toRevision;

    public ProgressRange(Direction direction, long fromRevision, long toRevision) {
        this.direction = direction;
        this.fromRevision = fromRevision;
        this.toRevision = toRevision;
    }

    public Direction getDirection() {
        return direction;
    }

    public long getFromRevision() {
        return fromRevision;
    }

    public long getToRevision() {
        return toRevision;
    }

    public long getCount() {
        // Taking the absolute value makes the order of the ends irrelevant: r25 to r10 and r10 to
        // r25 both count 15.
        return Math.abs(toRevision - fromRevision);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProgressRange that = (ProgressRange) o;

        if (direction != that.direction) return false;
        if (fromRevision != that.fromRevision) return false;
        if (toRevision != that.toRevision) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = direction != null ? direction.hashCode() : 0;
        result = 31 * result + (int) (fromRevision ^ (fromRevision >>> 32));
        result = 31 * result + (int) (toRevision ^ (toRevision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        if (direction == Direction.SVN_TO_GIT) {
            return "Fetching revisions from r" + fromRevision + " to r" + toRevision;
        } else {
            // Every direction other than SVN_TO_GIT prints only getCount, so fromRevision appears
            // in the text only for the fetch form.
            return "Sending " + getCount() + " commits";
        }
    }
}
