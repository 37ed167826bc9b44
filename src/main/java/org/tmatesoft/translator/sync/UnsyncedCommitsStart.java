/*
 * Announces an attempt to send or fetch a batch of unsynced commits, and converts it to and from
 * message text. parse picks the direction from the prefix and parses the commit list after it with
 * ChangeSet.parse. It then wraps the list in a CommitBatch named after the first change. toString
 * writes the prefix, a newline and the formatted items back.
 */
package org.tmatesoft.translator.sync;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.ChangeSet;
import org.tmatesoft.translator.sync2.CommitBatch;
import org.tmatesoft.translator.sync2.Direction;

public class UnsyncedCommitsStart implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String SEND_PREFIX = "Trying to send unsynced commits:";
    public static final String FETCH_PREFIX = "Trying to fetch unsynced commits:";

    @Nullable
    public static UnsyncedCommitsStart parse(@Nullable String message) {
        if (message == null) {
            return null;
        }

        final String trimmedMessage = message.trim();

        final Direction direction;
        final String commits;

        if (trimmedMessage.startsWith(SEND_PREFIX)) {
            // The text after the prefix is trimmed further down, which also removes the newline
            // that toString inserts.
            commits = trimmedMessage.substring(SEND_PREFIX.length());
            direction = Direction.GIT_TO_SVN;
        } else if (trimmedMessage.startsWith(FETCH_PREFIX)) {
            commits = trimmedMessage.substring(FETCH_PREFIX.length());
            direction = Direction.SVN_TO_GIT;
        } else {
            return null;
        }

        // The result of ChangeSet.parse is used without a null check. An empty list yields null,
        // so every batch built here holds at least one change.
        @SuppressWarnings("ConstantConditions")
        final List<ChangeSet> changes = ChangeSet.parse(commits.trim());

        if (changes.isEmpty()) {
            return null;
        }

        // The first change's name becomes the batch name, so the order ChangeSet.parse returns
        // decides it.
        final String revisionNumber = changes.get(0).getName();
        final CommitBatch batch = new CommitBatch(revisionNumber, changes);

        return new UnsyncedCommitsStart(direction, batch);
    }

    @NotNull
    private final Direction direction;

    @NotNull
    private final CommitBatch commits;

    public UnsyncedCommitsStart(@NotNull Direction direction, @NotNull CommitBatch commits) {
        this.direction = direction;
        this.commits = commits;
    }

    @NotNull
    public Direction getDirection() {
        return direction;
    }

    @NotNull
    public CommitBatch getCommits() {
        return commits;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnsyncedCommitsStart that = (UnsyncedCommitsStart) o;

        // Both the batch and the direction must match; the batch is compared with
        // CommitBatch.equals.
        if (!commits.equals(that.commits)) return false;
        if (direction != that.direction) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = direction.hashCode();
        result = 31 * result + commits.hashCode();
        return result;
    }

    @Override
    public String toString() {
        if (direction == Direction.GIT_TO_SVN) {
            return SEND_PREFIX + "\n" + ChangeSet.format(commits.getItems());
        } else {
            return FETCH_PREFIX + "\n" + ChangeSet.format(commits.getItems());
        }
    }
}
