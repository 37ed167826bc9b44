package org.tmatesoft.translator.lookup.rules;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.graph.traversal.ApplyContext;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.graph.traversal.GraphContext;

/**
 * Rule that adds no candidates and gives the match weight when the single commit of a depth-one context has the same
 * ref as the context's target commit.
 */
public class SelfReferenceRule implements Rule {


  /**
   * Adds no candidates and registers no callback.
   */
  @Override
  public void apply(ApplyContext f, SvnRequest traverseContext) {

  }

  @Override
  public @NotNull HintWeight evaluate(EvalContext evalCtx, GraphContext view) {
    if(evalCtx.depth()!=1){
      return HintWeight.NONE;
    }

    CommitRef ref = evalCtx.target();
    if(ref==null){
      return HintWeight.NONE;
    }
    // Compares the commit refs of the first commit and the target. The evaluated ref itself plays
    // no part. At depth one, get(0) needs a non-empty commit list.
    if(!evalCtx.commits().get(0).ref().equals(ref.ref())){
      return HintWeight.NONE;
    }
    return HintWeight.MATCH;
  }
}
