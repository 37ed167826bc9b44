package org.tmatesoft.translator.core.layout;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.RevisionVisitor;

/**
 * Collects distinct author names, from the fetched layout history or from SVN log entries. Null
 * and empty names are skipped.
 */
public class CommitAuthorCollector implements RevisionVisitor, ISVNLogEntryHandler {
    private final Collection authors;
    final ProjectContext context;

    /**
     * A collector fed with log entries or names, with no history walk to cancel.
     */
    public CommitAuthorCollector() {
        this(null);
    }

    public CommitAuthorCollector(final ProjectContext context) {
        this.context = context;
        authors = new HashSet();
    }

    public void visit(final CommitInfo commit) {
        // Checked per commit, so a long history walk can be cancelled.
        if (context != null) {
            context.checkCancelled();
        }
        addAuthor(commit.getCommit().getAuthorIdent().getName());
    }

    public void handleLogEntry(SVNLogEntry logEntry) {
        addAuthor(logEntry.getAuthor());
    }

    public void addAuthor(@Nullable String author) {
        if (author != null && !"".equals(author)) {
            authors.add(author);
        }
    }

    public Collection getAuthors() {
        return authors;
    }

    public int getCount() {
        return authors.size();
    }
}
