package com.bridge.core.lib.translation;

import com.bridge.core.lib.translation.history.HistoryIterator;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for commit texts and commit histories.
 */
public final class TextUtils {

    private TextUtils() {
    }

    @NotNull
    public static HistoryIterator historyOf(@NotNull RevWalk walk, @NotNull RevCommit commit) {
        return new HistoryIterator(walk, commit);
    }

    /** A builder holding the commit's tree, parents, identities and message. */
    @NotNull
    public static CommitBuilder toBuilder(@NotNull RevCommit commit) {
        CommitBuilder builder = new CommitBuilder();
        builder.setTreeId(commit.getTree());
        builder.setParentIds(commit.getParents());
        builder.setAuthor(commit.getAuthorIdent());
        builder.setCommitter(commit.getCommitterIdent());
        builder.setMessage(commit.getFullMessage());
        return builder;
    }

    /** Line ends as "\n", no trailing blank lines, and one final newline; "" stays "". */
    @NotNull
    public static String normalize(@Nullable String message) {
        if (message == null) {
            return "";
        }
        String text = message.replace("\r\n", "\n").replace('\r', '\n');
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return end == 0 ? "" : text.substring(0, end) + "\n";
    }
}
