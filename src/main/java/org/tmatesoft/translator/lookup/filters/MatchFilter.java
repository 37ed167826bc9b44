/*
 * Decides acceptance through a fixed chain of checks on the evaluated ref. The context's own refs
 * pass, and a ref seen in the reverse index must be carried by the evaluated commit's changes. A
 * direct forward-index match on the target then wins; otherwise the owning child's changes or the
 * forward index decide. The helpers only read the request's indexes and commits, and the filter
 * keeps no state between calls.
 */
package org.tmatesoft.translator.lookup.filters;

import com.bridge.core.lib.model.SkipRecord;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.EvalContext;

/**
 * Filter that decides whether a ref outside the context's own refs may be used, based on where it appears in the
 * request's forward and reverse indexes, on the changes of the evaluated commit and on the changes of the first child
 * that carries the ref.
 */
public class MatchFilter implements Filter {

  @Override
  public boolean accept(@NotNull EvalContext evalCtx, SvnRequest traverseContext) {
    RefName ref = evalCtx.ref();
    if (ref == null) {
      return false;
    }
    // Own refs short-circuit every index check below.
    if (evalCtx.refsOfType(new RefType[0]).contains(ref)) {
      return true;
    }
    boolean contains = containsRef(ref, traverseContext.reverseIndex());
    // A reverse-indexed ref that no change of the evaluated commit carries is rejected before the
    // direct match is consulted.
    if (contains && !hasDependency(ref, evalCtx.commit())) {
      return false;
    }
    boolean direct = isDirectlyMatched(evalCtx, traverseContext);
    if (contains && direct) {
      return true;
    }
    if (contains) {
      // Example: a ref in the reverse index that the commit's changes carry but that is not direct
      // is rejected when the first child found holding it in the forward index also carries it in
      // its changes.
      CommitRef owner = findOwner(ref, traverseContext);
      if (owner != null && hasDependency(ref, owner)) {
        return false;
      }
    }
    // A ref known only to the forward index passes only when the target's own entry holds it; a
    // ref absent from both indexes falls through and is accepted.
    if (!contains && containsRef(ref, traverseContext.index())) {
      return direct;
    }
    return true;
  }

  private boolean isDirectlyMatched(EvalContext evalCtx, SvnRequest traverseContext) {
    CommitRef ref = evalCtx.target();
    if (ref == null) {
      return false;
    }
    return traverseContext.index().refsFor(ref.ref()).contains(evalCtx.ref());
  }

  private boolean containsRef(@NotNull RefName ref, RefIndex num) {
    for (SkipRecord node : num.keys()) {
      if (num.refsFor(node).contains(ref)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasDependency(@NotNull RefName ref, CommitRef owner) {
    Set<ChangeContext> numbers = owner.changes();
    for (ChangeContext children : numbers) {
      if (children.refs().contains(ref)) {
        return true;
      }
    }
    return false;
  }

  private @Nullable CommitRef findOwner(RefName ref, SvnRequest traverseContext) {
    Set<CommitRef> nodes = traverseContext.commits();
    for (CommitRef commit : nodes) {
      List<CommitRef> children = commit.children();
      for (CommitRef child : children) {
        if (child == null) {
          continue;
        }
        if (traverseContext.index().refsFor(child.ref()).contains(ref)) {
          return child;
        }
      }
    }
    return null;
  }
}
