package com.bridge.core.lib.model;

import com.bridge.core.lib.translation.RevisionEntry;
import org.jetbrains.annotations.NotNull;

/**
 * One translated revision: the SVN root path, the revision number and the Git commit made of it.
 */
public final class RevisionRecord extends RevisionEntry {

    public RevisionRecord(@NotNull String path, long revision, @NotNull SkipRecord commitId) {
        super(path, revision, commitId);
    }

    @NotNull
    public SkipRecord getCommitId() {
        return getCommit();
    }

    @Override
    public String toString() {
        return "r" + getRevision() + " " + getPath() + " " + getCommit();
    }
}
