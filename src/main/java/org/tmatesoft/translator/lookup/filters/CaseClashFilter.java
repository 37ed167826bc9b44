package org.tmatesoft.translator.lookup.filters;

import com.bridge.core.lib.model.SkipRecord;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.EvalContext;

/**
 * Filter that rejects a ref whose name matches another ref's name only when case is ignored, looking in both the
 * forward and the reverse {@link RefIndex} of the request.
 */
public class CaseClashFilter implements Filter {

  @Override
  public boolean accept(@NotNull EvalContext evalCtx, SvnRequest traverseContext) {
    RefName ref = evalCtx.ref();
    if (ref == null) {
      return true;
    }
    // Returns true to accept. A null ref is accepted. Otherwise the ref is accepted only when
    // neither index holds a name that differs from it only in case.
    return caseClashIn(ref, traverseContext.index()) && caseClashIn(ref, traverseContext.reverseIndex());
  }

  private boolean caseClashIn(@NotNull RefName ref, @NotNull RefIndex index){
    String target = ref.getName().asString();
    for (SkipRecord num : index.keys()) {
      Set<RefName> candidates = index.refsFor(num);
      for (RefName refName : candidates) {
        String name = refName.getName().asString();
        // An identical name is not a clash, so the ref never rejects itself. For example, "Trunk"
        // against "trunk" rejects, but "trunk" against "trunk" does not.
        if (name.equals(target)) {
          continue;
        }
        if (name.equalsIgnoreCase(target)) {
          return false;
        }
      }
    }
    return true;
  }
}
