package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RootInfo;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNLogEntryPath;

import java.util.List;

/**
 * Asked by a fetch, for each root a revision creates, whether to leave that root out of the
 * revision (no commit, no ref change).
 */
public interface PathFilter {

    /** Leaves out a created root that is a directory nested below another root of the layout. */
    PathFilter DEFAULT = new PathFilter() {
        @Override
        public boolean isSkipped(@NotNull TranslationContext context, @NotNull RepositoryProvider provider, @NotNull RootInfo root,
                                 @NotNull SVNLogEntryPath change, @NotNull List changedPaths, boolean isNewNodeOperation,
                                 boolean isNestedDirectory) {
            return isNewNodeOperation && isNestedDirectory;
        }
    };

    /**
     * @param change             the change of the root's own path
     * @param changedPaths       every changed path of the revision
     * @param isNewNodeOperation true when the root is added without a copy source
     * @param isNestedDirectory  true when the root lies below another root of the layout
     */
    boolean isSkipped(@NotNull TranslationContext context, @NotNull RepositoryProvider provider, @NotNull RootInfo root,
                      @NotNull SVNLogEntryPath change, @NotNull List changedPaths, boolean isNewNodeOperation,
                      boolean isNestedDirectory);
}
