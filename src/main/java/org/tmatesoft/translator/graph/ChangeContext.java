package org.tmatesoft.translator.graph;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.authors.HintLevel;
import org.tmatesoft.translator.push.planner.BranchCandidate;

/**
 * A path of the commit graph seen by the ranking and lookup rules: its commits, from the node that
 * started it to the node it ends at, the refs it is reachable from, its branch candidates and its
 * shelf probability.
 */
public interface ChangeContext {

    @NotNull
    List getNodes();

    CommitRef getFirstNode();

    CommitRef getLastNode();

    int getDepth();

    @NotNull
    Set getReachableRefs();

    @NotNull
    List getBranchCandidates();

    @NotNull
    HintLevel getShelfProbability();

    boolean containsNode(CommitRef commit);

    /**
     * The commit where the path starts, on the side of the children.
     */
    default CommitRef getCommit() {
        return getFirstNode();
    }

    /**
     * The commit where the path ends, on the side of the parents.
     */
    default CommitRef getParentCommit() {
        return getLastNode();
    }

    default List getRelatedCommits() {
        return getNodes();
    }

    default List<BranchCandidate> getCandidates() {
        return (List<BranchCandidate>) getBranchCandidates();
    }

    default List<BranchCandidate> candidates() {
        return (List<BranchCandidate>) getBranchCandidates();
    }

    default HintLevel getLevel() {
        return getShelfProbability();
    }

    default HintLevel level() {
        return getShelfProbability();
    }

    /**
     * Parent index the path started from: 0 for a first parent.
     */
    default int getDistance() {
        return getDepth();
    }

    default Set<RefName> refs() {
        return (Set<RefName>) getReachableRefs();
    }

    default boolean matches(CommitRef commit) {
        return containsNode(commit);
    }
}
