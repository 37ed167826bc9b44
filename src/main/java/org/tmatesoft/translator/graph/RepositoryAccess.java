package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import org.jetbrains.annotations.Nullable;

/**
 * Tells where a Git commit was translated to in SVN.
 */
public interface RepositoryAccess {

    /**
     * The SVN location of the commit, or null when SVN has none.
     */
    @Nullable
    NodeVisitor resolveNode(SkipRecord commitId);
}
