package org.tmatesoft.translator.graph.traversal;

import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.push.planner.BranchCandidate;

/**
 * A commit to send, as the rules see it while they propose branches for it.
 */
public interface ApplyContext {

    /**
     * The commit itself.
     */
    CommitRef commit();

    /**
     * Its parents, in order.
     */
    List<CommitRef> commits();

    /**
     * Number of parents.
     */
    int depth();

    /**
     * Refs that point at the commit, of the given types (all types when none is given).
     */
    Set<RefName> refsOfType(RefType... types);

    /**
     * Paths that reach the commit from its children.
     */
    Set<ChangeContext> changeSet();

    /**
     * The same paths, as a list.
     */
    List<ChangeContext> changeList();

    void addCandidate(BranchCandidate candidate);

    void addCallback(ApplyCallback callback);
}
