package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the metadata of a commit by its id.
 */
public interface ChangeSource {

    @NotNull
    CommitInfo findNodeData(SkipRecord commitId);
}
