// Stands in for the SVN library's class SVNNodeKind.
package org.tmatesoft.svn.core;

/**
 * The kind of a repository node.
 */
public final class SVNNodeKind {

    public static final SVNNodeKind NONE = new SVNNodeKind("none");
    public static final SVNNodeKind FILE = new SVNNodeKind("file");
    public static final SVNNodeKind DIR = new SVNNodeKind("dir");
    public static final SVNNodeKind UNKNOWN = new SVNNodeKind("unknown");

    private final String name;

    private SVNNodeKind(String name) {
        this.name = name;
    }

    /**
     * Reads the kind names the command-line tools print ("file", "dir", "none").
     */
    public static SVNNodeKind parseKind(String kind) {
        if ("file".equals(kind)) {
            return FILE;
        } else if ("dir".equals(kind)) {
            return DIR;
        } else if ("none".equals(kind)) {
            return NONE;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return name;
    }
}
