package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.SkipRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One SVN revision of a path and the Git commit it corresponds to, if any.
 */
public class RevisionEntry {

    @NotNull
    private final String path;
    private final long revision;
    @Nullable
    private final SkipRecord commit;

    public RevisionEntry(@NotNull String path, long revision, @Nullable SkipRecord commit) {
        this.path = path;
        this.revision = revision;
        this.commit = commit;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    @Nullable
    public SkipRecord getCommit() {
        return commit;
    }
}
