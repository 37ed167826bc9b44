// Stands in for the SVN library's class SVNDirEntry.
package org.tmatesoft.svn.core;

import java.util.Date;

/**
 * One node of a repository directory: name, kind, size and the revision that last changed it.
 */
public class SVNDirEntry {

    /** Field mask asking a listing for the node kind. */
    public static final int DIRENT_KIND = 0x00001;

    private final SVNURL url;
    private final String name;
    private final SVNNodeKind kind;
    private final long size;
    private final long revision;
    private final String author;
    private final Date date;

    public SVNDirEntry(SVNURL url, String name, SVNNodeKind kind, long size, long revision, String author, Date date) {
        this.url = url;
        this.name = name;
        this.kind = kind;
        this.size = size;
        this.revision = revision;
        this.author = author;
        this.date = date;
    }

    public SVNURL getURL() {
        return url;
    }

    public String getName() {
        return name;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    public long getSize() {
        return size;
    }

    /** The revision in which this node was last changed. */
    public long getRevision() {
        return revision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return name + " (" + kind + ", r" + revision + ")";
    }
}
