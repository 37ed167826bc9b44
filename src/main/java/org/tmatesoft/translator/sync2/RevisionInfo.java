/*
 * Holds a revision-to-commit map, an optional editor callback, an inclusive flag and a depth, all
 * in final fields that are set by the constructor and read through getters.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.translation.RevisionCommitMap;
import com.bridge.core.lib.translation.EditorCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionInfo {

    @NotNull private final RevisionCommitMap binding;
    /**
     * Unlike binding, ref may be null, so callers of getRef must handle its absence.
     */
    @Nullable private final EditorCallback ref;
    private final boolean inclusive;
    private final int depth;

    /**
     * Creates a new <code>RevisionInfo</code> object and
     * initializes it with the specified data.
     */
    public RevisionInfo(@NotNull RevisionCommitMap binding,
                        @Nullable EditorCallback ref,
                        boolean inclusive,
                        int depth) {
        this.binding = binding;
        this.ref = ref;
        this.inclusive = inclusive;
        this.depth = depth;
    }

    @NotNull
    public RevisionCommitMap getBinding() {
        return binding;
    }

    @Nullable
    public EditorCallback getRef() {
        return ref;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public int getDepth() {
        return depth;
    }
}
