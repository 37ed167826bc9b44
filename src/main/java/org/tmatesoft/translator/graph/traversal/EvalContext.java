package org.tmatesoft.translator.graph.traversal;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.authors.HintLevel;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;

/**
 * One way of sending a commit, the commit on one branch, as the rules see it when they weigh it.
 */
public interface EvalContext {

    /**
     * The branch, or null for a plan without one.
     */
    @Nullable
    RefName ref();

    CommitRef commit();

    /**
     * The commit the branch points at in Git, which SVN is to get, or null when it is not in the
     * graph.
     */
    @Nullable
    CommitRef target();

    List<CommitRef> commits();

    int depth();

    /**
     * How sure the plan is of its branch.
     */
    HintLevel position();

    Set<RefName> refsOfType(RefType... types);

    Set<ChangeContext> changeSet();

    List<ChangeContext> changeList();
}
