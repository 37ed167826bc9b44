package org.tmatesoft.translator.lookup.filters;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.EvalContext;

/**
 * Decides whether a plan may be used at all.
 */
public interface Filter {

    boolean accept(@NotNull EvalContext context, SvnRequest request);
}
