// Stands in for the SVN library's class SVNCommitInfo.
package org.tmatesoft.svn.core;

import java.util.Date;

/**
 * The result of a commit: the new revision, its author and date.
 */
public class SVNCommitInfo {

    private final long newRevision;
    private final String author;
    private final Date date;

    public SVNCommitInfo(long newRevision, String author, Date date) {
        this.newRevision = newRevision;
        this.author = author;
        this.date = date;
    }

    public long getNewRevision() {
        return newRevision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "r" + newRevision + " by " + author + " at " + date;
    }
}
