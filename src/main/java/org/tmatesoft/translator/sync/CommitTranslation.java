/*
 * Turns a log line of a single commit translation into an object and back. parse() tries the fetch
 * shape first, then the send shape, and returns null when neither matches. The fields are
 * immutable. equals() compares all four of them. toString() writes the same two shapes that
 * parse() accepts, with the path appended after one space.
 */
package org.tmatesoft.translator.sync;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bridge.core.lib.model.SkipRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.Direction;

/**
 * One commit translated: an SVN revision into a Git commit or back, with the path it was made on.
 * toString() gives "rN => COMMIT PATH" (fetch) or "COMMIT => rN PATH" (send), which parse() reads.
 */
public class CommitTranslation implements SyncMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Group 3 is optional, so "r7 => <40 hex digits>" with no trailing text yields a null path.
     * Only lowercase hex digits match.
     */
    private static final Pattern FETCH_PATTERN = Pattern.compile("r(\\d+) => ([0-9a-f]{40})(?: (.*))?");
    private static final Pattern SEND_PATTERN = Pattern.compile("([0-9a-f]{40}) => r(\\d+)(?: (.*))?");

    @Nullable
    public static CommitTranslation parse(@Nullable String message) {
        if (message == null) {
            return null;
        }
        // Trimming drops surrounding whitespace before the whole-string match, so a path can never
        // end in spaces.
        final String trimmedMessage = message.trim();
        Matcher matcher = FETCH_PATTERN.matcher(trimmedMessage);
        if (matcher.matches()) {
            // A revision with more digits than a long can hold makes parseLong throw
            // NumberFormatException instead of returning null.
            return new CommitTranslation(Direction.SVN_TO_GIT, Long.parseLong(matcher.group(1)),
                    SkipRecord.parse(matcher.group(2)), matcher.group(3));
        }
        matcher = SEND_PATTERN.matcher(trimmedMessage);
        if (matcher.matches()) {
            // In the send shape the hash comes first, so the groups are read in swapped order
            // compared with the fetch branch.
            return new CommitTranslation(Direction.GIT_TO_SVN, Long.parseLong(matcher.group(2)),
                    SkipRecord.parse(matcher.group(1)), matcher.group(3));
        }
        return null;
    }

    @NotNull
    private final Direction direction;
    private final long revision;
    @NotNull
    private final SkipRecord commit;
    @Nullable
    private final String path;

    public CommitTranslation(@NotNull Direction direction, long revision, @NotNull SkipRecord commit, @Nullable String path) {
        this.direction = direction;
        this.revision = revision;
        this.commit = commit;
        this.path = path;
    }

    @NotNull
    public Direction getDirection() {
        return direction;
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public SkipRecord getCommit() {
        return commit;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommitTranslation that = (CommitTranslation) o;
        return direction == that.direction && revision == that.revision && commit.equals(that.commit)
                && (path == null ? that.path == null : path.equals(that.path));
    }

    @Override
    public int hashCode() {
        int result = direction.hashCode();
        // The path is left out of the hash. Objects that differ only by path collide, but equals()
        // still tells them apart.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        result = 31 * result + commit.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // A null path adds no trailing space, which matches the optional group in both patterns.
        String suffix = path == null ? "" : " " + path;
        if (direction == Direction.GIT_TO_SVN) {
            return commit + " => r" + revision + suffix;
        }
        return "r" + revision + " => " + commit + suffix;
    }
}
