package org.tmatesoft.translator.lookup.filters;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.EvalContext;

/**
 * Filter that rejects refs which the {@link SvnRequest} reports as blocked.
 */
public class BlockedFilter implements Filter {

  @Override
  public boolean accept(@NotNull EvalContext evalCtx, SvnRequest traverseContext) {
    // The ref is passed as is, null included, so SvnRequest alone decides for a missing ref.
    if(traverseContext.isBlocked(evalCtx.ref())){
      return false;
    }
    return true;
  }
}
