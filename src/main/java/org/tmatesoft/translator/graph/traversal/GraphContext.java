package org.tmatesoft.translator.graph.traversal;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.SvnRequest;

/**
 * The whole search as the rules see it: the request and which plan claims which commit.
 */
public interface GraphContext {

    SvnRequest view();

    @Nullable
    EvalContext ownerOf(CommitRef commit);
}
