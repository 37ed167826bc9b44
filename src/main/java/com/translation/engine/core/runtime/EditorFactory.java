package com.translation.engine.core.runtime;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.EditorContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the mirror root to reset when a branch created by a push is taken back.
 */
public interface EditorFactory {

    /** Every root keeps the binding it has in the layout. */
    EditorFactory DEFAULT = new EditorFactory() {
        public RootInfo create(@NotNull EditorContext context, @NotNull RootInfo root, long revision) {
            return root;
        }
    };

    /**
     * The refs/svn/root/ binding of the root as it was at the revision, or null when there is none.
     */
    @Nullable
    RootInfo create(@NotNull EditorContext context, @NotNull RootInfo root, long revision);
}
