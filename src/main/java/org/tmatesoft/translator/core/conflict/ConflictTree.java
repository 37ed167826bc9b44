package org.tmatesoft.translator.core.conflict;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.core.layout.RepoPath;

/**
 * The paths that are not branches but lie where branches lie: the directories holding branches
 * and the other entries beside them. A layout pattern that matches one of them would take it for
 * a branch.
 */
public class ConflictTree {

    private final SortedSet<RepoPath> paths = new TreeSet<RepoPath>();

    public void add(@NotNull RepoPath path) {
        paths.add(path);
    }

    public boolean isEmpty() {
        return paths.isEmpty();
    }

    /**
     * Every path of the tree, in SVN path order.
     */
    @NotNull
    public Collection<RepoPath> getPaths() {
        return Collections.unmodifiableSortedSet(paths);
    }

    /**
     * Adds the paths with no other path of the tree below them, as strings.
     */
    public void collectLeafPaths(@NotNull Collection leafPaths) {
        RepoPath previous = null;
        for (RepoPath path : paths) {
            if (previous != null && !previous.isAncestorOf(path)) {
                leafPaths.add(previous.toString());
            }
            previous = path;
        }
        if (previous != null) {
            leafPaths.add(previous.toString());
        }
    }
}
