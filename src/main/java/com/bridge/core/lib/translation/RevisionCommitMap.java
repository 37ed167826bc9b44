package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commits already made for a root at a revision. A fetch given such a map reuses the commit
 * it holds for a root and revision instead of writing a new one, and adds the commits it writes.
 */
public interface RevisionCommitMap {

    @Nullable
    SkipRecord getCommit(@NotNull RootInfo branchBinding, long revision);

    void putCommit(@NotNull SkipRecord entry, @NotNull RootInfo branchBinding, long revision);
}
