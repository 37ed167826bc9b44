/*
 * Wraps one commit node with its Git refs and gathers what the planning rules attach to it:
 * proposed branches and callbacks. Validity and the parent list are worked out again on each call
 * from the commit's change paths, where a parent is the node that follows this commit on a path.
 * The proposals and callbacks are only appended to, through addCandidate and addCallback, and are
 * handed out as read-only views.
 */
package org.tmatesoft.translator.push.candidates;

import com.bridge.core.lib.model.SkipRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.traversal.ApplyCallback;
import org.tmatesoft.translator.graph.traversal.ApplyContext;
import org.tmatesoft.translator.push.planner.BranchCandidate;

/**
 * A commit SVN does not have yet, with the Git refs that point at it, and the branches and
 * callbacks the rules propose for it.
 */
public class CommitCandidate implements Candidate, ApplyContext {

    @NotNull
    private final CommitRef commit;
    @NotNull
    private final CommitInfo info;
    /**
     * Held as passed, without a copy, so later changes to the caller's set show here.
     */
    @NotNull
    private final Set<RefName> refs;
    /**
     * Filled by addCandidate while the rules run.
     */
    @NotNull
    private final List<BranchCandidate> candidates = new ArrayList<BranchCandidate>();
    @NotNull
    private final List<ApplyCallback> callbacks = new ArrayList<ApplyCallback>();

    public CommitCandidate(@NotNull CommitRef commit, @NotNull CommitInfo info, @NotNull Set<RefName> refs) {
        this.commit = commit;
        this.info = info;
        this.refs = refs;
    }

    @NotNull
    public SkipRecord getCommitId() {
        return commit.getCommitId();
    }

    @NotNull
    public CommitInfo getInfo() {
        return info;
    }

    /**
     * Only a commit whose parents are all in SVN can be sent.
     */
    public boolean isValid() {
        // A commit with no parents at all is valid, since the loop never runs and true is
        // returned.
        for (CommitRef parent : commits()) {
            if (!parent.isFinished()) {
                return false;
            }
        }
        return true;
    }

    public CommitRef commit() {
        return commit;
    }

    /**
     * The parents: on each path towards the parents, the node after this one.
     */
    public List<CommitRef> commits() {
        List<CommitRef> parents = new ArrayList<CommitRef>();
        // Example: a path with nodes [C, P, G] and this commit C at index 0 adds P. A path where
        // the commit is missing or comes last adds nothing, and two paths that share the next node
        // add it twice.
        for (ChangeContext path : (List<ChangeContext>) commit.getChanges()) {
            List nodes = path.getNodes();
            int index = nodes.indexOf(commit);
            if (index >= 0 && index + 1 < nodes.size()) {
                parents.add((CommitRef) nodes.get(index + 1));
            }
        }
        return parents;
    }

    public int depth() {
        // Takes the count from the commit node itself, not from the size of the list that
        // commits() builds.
        return commit.getParentCount();
    }

    @NotNull
    public Set<RefName> getRefs() {
        return refs;
    }

    public Set<RefName> refsOfType(RefType... types) {
        if (types.length == 0) {
            // With no types, the stored set itself is returned rather than a filtered copy.
            return refs;
        }
        List<RefType> wanted = Arrays.asList(types);
        // A LinkedHashSet keeps the refs in their original order.
        Set<RefName> result = new LinkedHashSet<RefName>();
        for (RefName ref : refs) {
            if (wanted.contains(ref.getType())) {
                result.add(ref);
            }
        }
        return result;
    }

    public Set<ChangeContext> changeSet() {
        return (Set<ChangeContext>) commit.getLinkedChanges();
    }

    public List<ChangeContext> changeList() {
        // Each call gives a new list in the set's iteration order.
        return new ArrayList<ChangeContext>(changeSet());
    }

    public void addCandidate(BranchCandidate candidate) {
        candidates.add(candidate);
    }

    public void addCallback(ApplyCallback callback) {
        callbacks.add(callback);
    }

    @NotNull
    public List<BranchCandidate> getBranchCandidates() {
        // A read-only view; proposals added later still show through it.
        return Collections.unmodifiableList(candidates);
    }

    @NotNull
    public List<ApplyCallback> getCallbacks() {
        return Collections.unmodifiableList(callbacks);
    }

    public String toString() {
        return "CommitCandidate[" + commit + ", refs=" + refs + ", candidates=" + candidates + "]";
    }
}
