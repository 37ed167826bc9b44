package org.tmatesoft.translator.graph.traversal;

import org.tmatesoft.translator.graph.CommitRef;

/**
 * Receives the commits a plan claims.
 */
public interface CommitSink {

    void add(CommitRef commit);
}
