package org.tmatesoft.translator.graph.traversal;

/**
 * Registered by a rule while it proposes branches for a commit; run once the commit's plans are
 * known, to hand the commits they claim to a sink.
 */
public interface ApplyCallback {

    void run(CommitSink sink);
}
