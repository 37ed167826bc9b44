/*
 * Carries the end-of-handling report for unsynced commits in one direction: the change sets
 * involved and, for fetches, the refs that were updated. parse maps the send prefix to GIT_TO_SVN
 * and the fetch prefix to SVN_TO_GIT, and splits fetch text at the refs header, while toString
 * writes the matching layout for each direction. Equality and hashing use the direction and both
 * lists.
 */
package org.tmatesoft.translator.sync;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.sync2.ChangeSet;
import org.tmatesoft.translator.sync2.Direction;

/**
 * Reports the end of unsynced-commit handling. toString() yields text that parse() reads back.
 */
public class UnsyncedCommitsDone implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String SEND_DONE_PREFIX = "Done sending unsynced commits:";
    public static final String FETCH_DONE_PREFIX = "Done fetching unsynced commits:";
    public static final String REFS_UPDATED_PREFIX = "The following refs were updated:";

    @Nullable
    public static UnsyncedCommitsDone parse(@Nullable String message) {
        if (message == null) {
            return null;
        }

        // Trimming first lets the prefix checks accept text that starts with whitespace or blank
        // lines.
        final String trimmedMessage = message.trim();

        // A send report has no refs section, so its ref list is always empty.
        if (trimmedMessage.startsWith(SEND_DONE_PREFIX)) {
            List<ChangeSet> commits = ChangeSet.parse(trimmedMessage.substring(SEND_DONE_PREFIX.length()).trim());

            return new UnsyncedCommitsDone(Direction.GIT_TO_SVN, Collections.<RefUpdate2>emptyList(), commits);
        }

        if (trimmedMessage.startsWith(FETCH_DONE_PREFIX)) {
            String remaining = trimmedMessage.substring(FETCH_DONE_PREFIX.length()).trim();
            // Only the first occurrence of the header splits the commits from the refs.
            int refsBegin = remaining.indexOf(REFS_UPDATED_PREFIX);

            // The commit list runs up to the refs header. If there is no header, it takes the
            // whole rest of the text.
            String commits = refsBegin < 0
                    ? remaining
                    : remaining.substring(0, refsBegin);

            List<ChangeSet> unsyncedCommits = ChangeSet.parse(commits.trim());

            // Without a header, refs is set to the bare header so the cut below yields an empty
            // string instead of throwing; that value goes unused, since the ref list is then
            // empty.
            String refs = refsBegin < 0 ? REFS_UPDATED_PREFIX : remaining.substring(refsBegin).trim();

            // The header itself is cut off, leaving only the ref lines.
            refs = refs.substring(REFS_UPDATED_PREFIX.length()).trim();

            // With a header followed by nothing, RefUpdate2.parseLines receives an empty string.
            List<RefUpdate2> updatedRefs = refsBegin < 0
                    ? Collections.<RefUpdate2>emptyList()
                    : RefUpdate2.parseLines(refs);

            return new UnsyncedCommitsDone(Direction.SVN_TO_GIT, updatedRefs, unsyncedCommits);
        }

        // Any other text, including an empty or whitespace-only message, is not recognised.
        return null;
    }

    @NotNull
    private final Direction direction;

    @NotNull
    private final List<RefUpdate2> updatedRefs;

    @NotNull
    private final List<ChangeSet> unsyncedCommits;

    public UnsyncedCommitsDone(@NotNull Direction direction,
                               @NotNull List<RefUpdate2> updatedRefs,
                               @NotNull List<ChangeSet> unsyncedCommits) {
        this.direction = direction;
        this.updatedRefs = updatedRefs;
        this.unsyncedCommits = unsyncedCommits;
    }

    @NotNull
    public Direction getDirection() {
        return direction;
    }

    @NotNull
    public List<RefUpdate2> getUpdatedRefs() {
        return updatedRefs;
    }

    @NotNull
    public List<ChangeSet> getUnsyncedCommits() {
        return unsyncedCommits;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnsyncedCommitsDone that = (UnsyncedCommitsDone) o;

        // List equality is order-sensitive, so the same commits in a different order make two
        // reports unequal.
        if (!unsyncedCommits.equals(that.unsyncedCommits)) return false;
        if (direction != that.direction) return false;
        if (!updatedRefs.equals(that.updatedRefs)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using the usual multiplier of 31.
        int result = direction.hashCode();
        result = 31 * result + updatedRefs.hashCode();
        result = 31 * result + unsyncedCommits.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Each section goes on its own line. parse() trims around every part, so the newlines are
        // not significant there.
        if (direction == Direction.GIT_TO_SVN) {
            // A send report writes no refs section, matching parse, which gives sends an empty ref
            // list.
            return SEND_DONE_PREFIX + "\n" + ChangeSet.format(unsyncedCommits);
        } else {
            // The refs header is written even when updatedRefs is empty, so parse takes its header
            // branch rather than the no-header one.
            return FETCH_DONE_PREFIX + "\n" +
                    ChangeSet.format(unsyncedCommits) + "\n" +
                    REFS_UPDATED_PREFIX + "\n" +
                    RefUpdate2.joinLines(updatedRefs);
        }
    }
}
