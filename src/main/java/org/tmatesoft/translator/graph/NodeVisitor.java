/*
 * Pairs an SVN branch root with a revision number as an immutable value. getRootInfo and root
 * return the same object.
 */
package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.RootInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Where a translated commit lives in SVN: the branch root and the revision.
 */
public class NodeVisitor {

    @NotNull
    private final RootInfo rootInfo;
    private final long revision;

    public NodeVisitor(@NotNull RootInfo rootInfo, long revision) {
        this.rootInfo = rootInfo;
        this.revision = revision;
    }

    @NotNull
    public RootInfo getRootInfo() {
        return rootInfo;
    }

    @NotNull
    public RootInfo root() {
        return rootInfo;
    }

    public long getRevision() {
        return revision;
    }

    public String toString() {
        // Prints the root's own string, an at sign, then the revision, e.g. revision 12 gives
        // root@12.
        return rootInfo + "@" + revision;
    }
}
