package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit of the graph the planner works on: its id, the paths that meet at it, where it was
 * translated to (if it was) and its cached metadata.
 */
public interface CommitRef {

    @NotNull
    SkipRecord getCommitId();

    /**
     * Paths that end at this commit, coming from its children.
     */
    @NotNull
    Set getLinkedChanges();

    /**
     * Paths that start at this commit, going towards its parents, in parent order.
     */
    @NotNull
    List getChanges();

    @NotNull
    List<CommitRef> children();

    int getParentCount();

    /**
     * True once the commit is in SVN (translated or skipped).
     */
    boolean isFinished();

    /**
     * True when nothing can be sent on top of the commit any more, because SVN already has it.
     */
    boolean isFinal();

    /**
     * True for a finished commit that has no SVN location.
     */
    boolean isSkipped();

    /**
     * The SVN location of a translated commit, or null.
     */
    @Nullable
    NodeVisitor getVisitor();

    @Nullable
    CommitInfo getCachedInfo();

    default SkipRecord getKey() {
        return getCommitId();
    }

    default SkipRecord ref() {
        return getCommitId();
    }

    default Set<ChangeContext> changes() {
        return getLinkedChanges();
    }

    default Set<ChangeContext> parents() {
        return new java.util.LinkedHashSet<ChangeContext>(getChanges());
    }

    /**
     * Number of parents: 0 for a root commit.
     */
    default int kind() {
        return getParentCount();
    }

    @Nullable
    default NodeVisitor visitor() {
        return getVisitor();
    }

    /**
     * The commit that starts the given path, when this commit lies on it; otherwise null.
     */
    @Nullable
    default CommitRef matchFor(ChangeContext change) {
        return change.containsNode(this) ? change.getFirstNode() : null;
    }
}
