package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import org.jetbrains.annotations.NotNull;

/**
 * Told of each Git commit a fetch writes: the commit, the root it was made for and the SVN
 * revision it translates.
 */
public interface CommitListener {

    void onCommit(@NotNull SkipRecord commit, @NotNull RootInfo root, long revision);
}
