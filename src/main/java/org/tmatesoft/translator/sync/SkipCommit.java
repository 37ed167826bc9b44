/*
 * Represents one skipped commit as a sync message, created either from a SkipEvent's entry or by
 * parsing text of the form "skipped commit" followed by a 40-character lowercase hex id. Parsing
 * turns the id into a JGit ObjectId and wraps it in a SkipRecord, and toString writes the same
 * prefix before the record's text. Equality and hashing depend only on that record.
 */
package org.tmatesoft.translator.sync;

import com.bridge.core.lib.model.SkipRecord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.SkipEvent;

/**
 * Announces that one commit was skipped, identified by its SkipRecord.
 */
public class SkipCommit implements SyncMessage {

    private static final long serialVersionUID = 1L;
    /**
     * The group must be exactly 40 lowercase hex digits, so an id of 39 or 41 characters fails the
     * match.
     */
    private static final Pattern SKIPPED_PATTERN = Pattern.compile("skipped commit ([0-9a-f]{40})");

    @Nullable
    public static SkipCommit parse(@Nullable String message) {
        if (message == null) {
            return null;
        }

        // The message is not trimmed, and matches() needs the whole string. Any surrounding
        // whitespace or uppercase hex therefore yields null.
        final Matcher matcher = SKIPPED_PATTERN.matcher(message);

        String commitId = null;

        if (matcher.matches()) {
            commitId = matcher.group(1);
        }

        // commitId is still null here only when the pattern did not match.
        if (commitId == null) {
            return null;
        }

        // Conversion errors are logged and become null, so callers only see parse failure.
        try {
            final ObjectId id = ObjectId.fromString(commitId);
            return new SkipCommit(SkipRecord.fromObjectId(id));
        } catch (Throwable th) {
            AppLogger.getLogger().info(th);

            return null;
        }
    }

    @NotNull
    public static SkipCommit fromCommit(@NotNull SkipEvent skipped) {
        // No text is parsed here; the event's skipped entry is used as it stands.
        return new SkipCommit(skipped.getSkippedEntry());
    }

    @NotNull
    private final SkipRecord commitId;

    public SkipCommit(@NotNull SkipRecord commitId) {
        this.commitId = commitId;
    }

    @NotNull
    public SkipRecord getCommitId() {
        return commitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SkipCommit skipCommit = (SkipCommit) o;

        // Only the record is compared, which keeps equals consistent with hashCode.
        if (!commitId.equals(skipCommit.commitId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return commitId.hashCode();
    }

    @Override
    public String toString() {
        return "skipped commit " + commitId.toString();
    }
}
