package org.tmatesoft.translator.push.candidates;

import com.bridge.core.lib.model.SkipRecord;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.CommitInfo;

/**
 * Something the selectors can rank by commit time: a commit to send, or a plan for one.
 */
public interface Candidate {

    @NotNull
    SkipRecord getCommitId();

    @NotNull
    CommitInfo getInfo();

    /**
     * False when the commit cannot be sent now.
     */
    boolean isValid();
}
