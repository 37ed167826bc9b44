package com.bridge.core.lib.model;

import org.jetbrains.annotations.NotNull;

/**
 * One translated revision: the SVN root path, the revision number and the Git commit made of it.
 */
public final class RevisionRecord {

    @NotNull
    private final String path;
    private final long revision;
    @NotNull
    private final SkipRecord commitId;

    public RevisionRecord(@NotNull String path, long revision, @NotNull SkipRecord commitId) {
        this.path = path;
        this.revision = revision;
        this.commitId = commitId;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public SkipRecord getCommitId() {
        return commitId;
    }

    @Override
    public String toString() {
        return "r" + revision + " " + path + " " + commitId;
    }
}
