/*
 * Weights refs for a context holding a single commit. Apply proposes the commit's assigned refs
 * and the ref the layout maps for its root path. Evaluate scores the evaluated ref against the
 * same two sources, trying assigned refs first. Both phases return early for any depth other than
 * one and read the first commit of the context.
 */
package org.tmatesoft.translator.lookup.rules;

import com.bridge.core.lib.model.RootInfo;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.NodeVisitor;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.graph.traversal.ApplyContext;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.graph.traversal.GraphContext;
import org.tmatesoft.translator.sync2.RepositoryLayout;

/**
 * Rule for contexts of depth one. Refs already assigned to the single commit get the shelf weight when they are shelves
 * and the match weight otherwise; the ref that {@link RepositoryLayout} maps for the commit's root path is proposed with
 * the match weight.
 */
public class SingleParamRule implements Rule {

  @NotNull
  private final RepositoryLayout context;

  public SingleParamRule(@NotNull RepositoryLayout context) {
    this.context = context;
  }

  @Override
  public void apply(ApplyContext f, SvnRequest traverseContext) {
    if (f.depth() != 1) {
      return;
    }
    // With depth one the first entry is the single commit; get(0) throws if the list is empty.
    CommitRef child = f.commits().get(0);
    for (RefName assigned : traverseContext.refsOf(child)) {
      HintWeight weight;
      if (assigned.isShelf()) {
        weight = HintWeight.SHELF;
      } else {
        weight = HintWeight.MATCH;
      }
      f.addCandidate(BranchCandidate.of(assigned, weight));
    }
    // Without a visitor there is no root path, so only assigned refs are proposed.
    NodeVisitor visitor = child.visitor();
    if (visitor != null) {
      RootInfo info = visitor.root();
      RefName body = context.findEntryByName(info.getPath());
      if (body != null) {
        f.addCandidate(BranchCandidate.of(body, HintWeight.MATCH));
      }
    }
  }

  @NotNull
  @Override
  public HintWeight evaluate(EvalContext evalCtx, GraphContext view) {
    if (evalCtx.depth() != 1) {
      return HintWeight.NONE;
    }
    CommitRef commit = evalCtx.commits().get(0);
    // Evaluate reads assigned refs through the graph view, while apply reads them from the
    // request.
    Set<RefName> assigned = view.view().refsOf(commit);
    RefName ref = evalCtx.ref();
    if(ref==null){
      return HintWeight.NONE;
    }
    if (assigned.contains(ref)) {
      return ref.isShelf() ? HintWeight.SHELF : HintWeight.MATCH;
    }
    NodeVisitor visitor = commit.visitor();
    if (visitor != null) {
      RootInfo info = visitor.root();
      if (ref.equals(context.findEntryByName(info.getPath()))) {
        // Apply always proposes the layout ref with MATCH, but evaluate gives a shelf layout ref
        // SHELF.
        return ref.isShelf() ? HintWeight.SHELF : HintWeight.MATCH;
      }
    }
    return HintWeight.NONE;
  }
}
