/*
 * Callback that receives each commit a walk reports, one at a time.
 */
package org.tmatesoft.translator.sync2;

import org.eclipse.jgit.revwalk.RevCommit;

public interface CommitHandler {
    void handleCommit(RevCommit commit);
}
