package com.gitsvn.engine.core.model;

import com.bridge.core.lib.translation.EditorContext;
import com.gitsvn.engine.core.sync.RevisionInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a revision concerns a layout: some changed path lies in one of its roots, or is a
 * directory above one (where a change may create or remove roots).
 */
public final class RootMatcher {

    private RootMatcher() {
    }

    public static boolean matches(@NotNull RevisionInfo revision, @NotNull EditorContext layout) {
        for (String path : revision.getChanges().getPaths()) {
            if (layout.matches(path, true)) {
                return true;
            }
        }
        return false;
    }
}
