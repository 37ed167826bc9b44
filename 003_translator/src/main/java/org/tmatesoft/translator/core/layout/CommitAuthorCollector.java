package org.tmatesoft.translator.core.layout;

import java.util.Collection;
import java.util.HashSet;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.RevisionVisitor;

/**
 * Collects distinct author names. Null and empty names are skipped.
 */
class CommitAuthorCollector implements RevisionVisitor {
    private final Collection authors;
    final ProjectContext context;

    public CommitAuthorCollector(final ProjectContext context) {
        this.context = context;
        authors = new HashSet();
    }

    public void visit(final CommitInfo commit) {
        // Checked per commit, so a long history walk can be cancelled.
        context.checkCancelled();
        String author = commit.getCommit().getAuthorIdent().getName();
        if (author != null && !"".equals(author)) {
            authors.add(author);
        }
    }

    public Collection getAuthors() {
        return authors;
    }
}
