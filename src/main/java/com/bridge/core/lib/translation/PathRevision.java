package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SVN location at a revision, as the revision map records it for a Git commit.
 */
public class PathRevision {

    @NotNull
    private final RepoLocation location;
    private final long revision;
    @Nullable
    private final RootInfo root;

    public PathRevision(@NotNull RepoLocation location, long revision, @Nullable RootInfo root) {
        this.location = location;
        this.revision = revision;
        this.root = root;
    }

    @NotNull
    public RepoLocation getLocation() {
        return location;
    }

    public long getRevision() {
        return revision;
    }

    /**
     * The root of the remote this location lies at: the root it was recorded with, else the one
     * whose path is the location relative to the remote's URL; null when it is outside the layout.
     */
    @Nullable
    public RootInfo getRoot(@NotNull TranslationSpec spec) {
        if (root != null) {
            return root;
        }
        String base = spec.getUrl().toString();
        String url = location.toString();
        if (url.equals(base) || url.startsWith(base + "/")) {
            RootInfo found = spec.getLayout().getRoot(url.substring(base.length()));
            if (found != null) {
                return found;
            }
        }
        return root;
    }

    @Override
    public String toString() {
        return location + "@" + revision;
    }
}
