package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the commits of a walk over the Git history, each with its SVN location when it has one.
 */
public interface CommitHandler {

    void reportCommit(@NotNull SkipRecord commit, @Nullable NodeVisitor visitor);
}
