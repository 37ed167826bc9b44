/*
 * Ranks the refs a context reports as its own. Apply offers each of them as a candidate, and
 * evaluate returns the same rank only when the evaluated ref is one of them. Both phases share
 * resolveRank, so they agree on every weight.
 */
package org.tmatesoft.translator.lookup.rules;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.graph.traversal.ApplyContext;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.graph.traversal.GraphContext;

/**
 * Rule for the refs that the context itself reports. Shelf and branch refs get {@link HintWeight#FULL}; other refs are
 * ranked by the commit's changes: none, equal to its parents, or different.
 */
public class IndirectRule implements Rule {

  @Override
  public void apply(ApplyContext f, SvnRequest traverseContext) {
    for (RefName name : f.refsOfType(new RefType[0])) {
      HintWeight weight = resolveRank(f.commit(), name);
      if(weight!=null)
        f.addCandidate(BranchCandidate.of(name, weight));
    }
  }

  @Override
  public @NotNull HintWeight evaluate(EvalContext evalCtx, GraphContext view) {
    Set<RefName> byType = evalCtx.refsOfType(new RefType[0]);
    RefName ref = evalCtx.ref();
    if(ref==null){
      return HintWeight.NONE;
    }
    // A ref outside the context's own refs gets NONE, even when it is a branch.
    boolean isIndirect = byType.contains(ref);
    if(!isIndirect){
      return HintWeight.NONE;
    }
    return resolveRank(evalCtx.commit(),ref);
  }

  private HintWeight resolveRank(CommitRef commit, @NotNull RefName ref){
    HintWeight weight;
    if(ref.isShelf()||ref.isBranch()){
      weight = HintWeight.FULL;
    } else {
      weight = rankFor(commit);
    }
    return weight;
  }

  private HintWeight rankFor(CommitRef commit) {
    // The empty check runs before the equality test, so EMPTY is returned even when the parents
    // are also empty.
    if(commit.changes().isEmpty()){
      return HintWeight.EMPTY;
    }
    // Changes equal to parents, compared with equals, yield SAME; any difference, such as one
    // extra change, yields OTHER.
    if(commit.changes().equals(commit.parents())){
      return HintWeight.SAME;
    } else {
      return HintWeight.OTHER;
    }
  }
}
