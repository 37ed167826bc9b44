package com.translation.engine.core.model;

import com.bridge.core.lib.model.RevisionRecord;
import com.bridge.core.lib.model.SkipRecord;
import com.translation.engine.core.runtime.CommitLocation;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which SVN revision each Git commit became, and where in SVN each commit lives.
 */
public interface RevisionMap {

    /**
     * Records that the commit became the revision of the branch at url in the repository uuid.
     */
    void addMapping(@NotNull String uuid, @NotNull String url, long revision, @NotNull SkipRecord commit);

    /**
     * The mappings of the branch at url whose revisions lie in the range, oldest first.
     */
    @NotNull
    List<RevisionRecord> getMappings(@NotNull String uuid, @NotNull String url, @NotNull RevisionRange range);

    @Nullable
    CommitLocation getLocation(@NotNull SkipRecord commit);

    void setLocation(@NotNull SkipRecord commit, @NotNull CommitLocation location);
}
