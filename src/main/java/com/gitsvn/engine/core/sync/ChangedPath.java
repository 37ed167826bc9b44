package com.gitsvn.engine.core.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One changed path of an SVN revision, relative to the translated project: the kind of change
 * ('A', 'M', 'D' or 'R') and, for a copy, where it was copied from.
 */
public class ChangedPath {

    @NotNull
    private final String path;
    private final long revision;
    @Nullable
    private final String copyPath;
    private final long copyRevision;
    private final char type;
    private boolean outside;

    public ChangedPath(@NotNull String path, long revision, @Nullable String copyPath, long copyRevision, char type, boolean outside) {
        this.path = path;
        this.revision = revision;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.type = type;
        this.outside = outside;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    /** The copy source: relative to the project, or absolute when it lies outside it. */
    @Nullable
    public String getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    public char getType() {
        return type;
    }

    /** True when the path was copied from outside the project. */
    public boolean isOutside() {
        return outside;
    }

    public void setOutside(boolean outside) {
        this.outside = outside;
    }

    @Override
    public String toString() {
        return type + " " + path + (copyPath == null ? "" : " (from " + copyPath + "@" + copyRevision + ")");
    }
}
