/*
 * Carries a commit's author, committer, message and id, all set once in the constructor. Any of
 * them may be null, and each getter returns its field unchanged, with no fallback from the author
 * to the committer.
 */
package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.Nullable;

/**
 * The Git side of a commit task: the commit's id, author, committer and full message, written
 * into SVN revision properties.
 */
public class Repository2 {

    @Nullable
    private final PersonIdent author;
    @Nullable
    private final PersonIdent committer;
    @Nullable
    private final String message;
    @Nullable
    private final SkipRecord commitId;

    /**
     * No argument is checked here, so code reading any getter must be ready for null.
     */
    public Repository2(@Nullable PersonIdent author, @Nullable PersonIdent committer, @Nullable String message, @Nullable SkipRecord commitId) {
        this.author = author;
        this.committer = committer;
        this.message = message;
        this.commitId = commitId;
    }

    @Nullable
    public PersonIdent getAuthor() {
        return author;
    }

    @Nullable
    public PersonIdent getCommitter() {
        return committer;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public SkipRecord getCommitId() {
        return commitId;
    }
}
