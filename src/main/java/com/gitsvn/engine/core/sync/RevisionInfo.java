package com.gitsvn.engine.core.sync;

import com.bridge.core.lib.model.RepoLocation;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One SVN revision as the translation sees it: its number, its changed paths relative to the
 * project, the Git identity of its author, its log message, and the project location.
 */
public class RevisionInfo {

    private final long revision;
    @NotNull
    private final ChangeList changes;
    @NotNull
    private final PersonIdent author;
    @Nullable
    private final String message;
    @NotNull
    private final RepoLocation location;
    @NotNull
    private final String path;
    private boolean outside;

    public RevisionInfo(long revision, @NotNull ChangeList changes, @NotNull PersonIdent author, @Nullable String message,
                        @NotNull RepoLocation location, @NotNull String path) {
        this.revision = revision;
        this.changes = changes;
        this.author = author;
        this.message = message;
        this.location = location;
        this.path = path;
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public ChangeList getChanges() {
        return changes;
    }

    /** The author with the revision's date. */
    @NotNull
    public PersonIdent getAuthor() {
        return author;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NotNull
    public RepoLocation getLocation() {
        return location;
    }

    /** The path the author was looked up for. */
    @NotNull
    public String getPath() {
        return path;
    }

    /** True when the revision copies something from outside the project. */
    public boolean isOutside() {
        return outside;
    }

    public void setOutside(boolean outside) {
        this.outside = outside;
    }

    @Override
    public String toString() {
        return "r" + revision + " " + changes.getPaths();
    }
}
