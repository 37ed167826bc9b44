package org.tmatesoft.translator.lookup.rules;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintAccumulator;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.graph.traversal.ApplyContext;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.graph.traversal.GraphContext;

/**
 * Rule that reuses the candidates recorded on each change. The apply phase adds every recorded candidate, while the
 * evaluate phase sums the weights of the candidates whose ref equals the evaluated ref.
 *
 * <p>Collaborates with {@link ApplyContext} and {@link EvalContext} to pull candidates from {@link ChangeContext#candidates()}.</p>
 */
public class ReferenceCollector implements Rule {

  @Override
  public void apply(ApplyContext applyCtx, SvnRequest traverseContext) {
    // Candidates are added in change order, then record order. A candidate recorded on several
    // changes is passed to addCandidate once per change.
    for (ChangeContext change : applyCtx.changeSet()) {
      for (BranchCandidate candidate : change.candidates()) {
        applyCtx.addCandidate(candidate);
      }
    }
  }

  /**
   * Sums the weights of every recorded candidate whose ref equals the evaluated ref. Other
   * candidates add nothing, so with no match the result is whatever an empty accumulator builds.
   */
  @Override
  public @NotNull HintWeight evaluate(EvalContext evalCtx, GraphContext view) {
    HintAccumulator acc = new HintAccumulator();
    for (ChangeContext change : evalCtx.changeSet()) {
      for (BranchCandidate candidate : change.candidates()) {
        if (candidate.getRef().equals(evalCtx.ref())) {
          acc.add(candidate.getWeight());
        }
      }
    }
    return acc.build();
  }
}
