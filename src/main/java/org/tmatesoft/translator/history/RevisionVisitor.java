/*
 * Receives each walked commit; throwing CancelledException ends HistoryFetcher's walk.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.translator.util.CancelledException;

public interface RevisionVisitor {
    void visit(CommitInfo commit) throws CancelledException;
}
