package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SVN project reached through its URL, optionally at a path below it.
 */
public class RemoteMapping implements PathMapping {

    @NotNull
    private final RepoLocation location;

    public RemoteMapping(@NotNull RepoLocation url, @Nullable String path) {
        this.location = path == null ? url : url.appendPath(path);
    }

    @NotNull
    public RepoLocation getLocation() {
        return location;
    }
}
