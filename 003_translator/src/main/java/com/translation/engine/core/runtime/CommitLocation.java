package com.translation.engine.core.runtime;

import com.bridge.core.lib.model.RepoLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a Git commit lives in SVN: the branch root's URL, the revision and the repository UUID.
 */
public final class CommitLocation {

    @NotNull
    private final RepoLocation location;
    private final long revision;
    @Nullable
    private final String uuid;

    public CommitLocation(@NotNull RepoLocation location, long revision, @Nullable String uuid) {
        this.location = location;
        this.revision = revision;
        this.uuid = uuid;
    }

    @NotNull
    public RepoLocation getLocation() {
        return location;
    }

    public long getRevision() {
        return revision;
    }

    @Nullable
    public String getUuid() {
        return uuid;
    }

    public String toString() {
        return location + "@" + revision;
    }
}
