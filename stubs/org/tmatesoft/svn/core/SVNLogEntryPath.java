// Stands in for the SVN library's class SVNLogEntryPath.
package org.tmatesoft.svn.core;

/**
 * One changed path of a revision: the action ('A', 'D', 'M' or 'R') and the copy source, if any.
 */
public class SVNLogEntryPath {

    private final String path;
    private final char type;
    private final String copyPath;
    private final long copyRevision;
    private final SVNNodeKind kind;

    public SVNLogEntryPath(String path, char type, String copyPath, long copyRevision) {
        this(path, type, copyPath, copyRevision, SVNNodeKind.UNKNOWN);
    }

    public SVNLogEntryPath(String path, char type, String copyPath, long copyRevision, SVNNodeKind kind) {
        this.path = path;
        this.type = type;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.kind = kind;
    }

    public String getPath() {
        return path;
    }

    public char getType() {
        return type;
    }

    public String getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return type + " " + path + (copyPath != null ? " (from " + copyPath + ":" + copyRevision + ")" : "");
    }
}
