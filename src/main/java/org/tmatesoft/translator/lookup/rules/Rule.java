package org.tmatesoft.translator.lookup.rules;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.ApplyContext;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.graph.traversal.GraphContext;
import org.tmatesoft.translator.push.planner.HintWeight;

/**
 * A planning rule: first proposes branches for a commit, then weighs each plan.
 */
public interface Rule {

    void apply(ApplyContext context, SvnRequest request);

    @NotNull
    HintWeight evaluate(EvalContext context, GraphContext graph);
}
