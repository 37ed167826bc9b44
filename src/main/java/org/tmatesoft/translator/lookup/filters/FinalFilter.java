package org.tmatesoft.translator.lookup.filters;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.EvalContext;

/**
 * Filter that rejects contexts whose target commit is final, see {@link CommitRef#isFinal()}.
 */
public class FinalFilter implements Filter {

  @Override
  public boolean accept(@NotNull EvalContext evalCtx, SvnRequest traverseContext) {
    CommitRef ref = evalCtx.target();

    // A context without a target is accepted. Only a final target is rejected.
    if(ref!=null&&ref.isFinal()){
      return false;
    }
    return true;
  }
}
