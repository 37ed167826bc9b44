package org.tmatesoft.translator.push.candidates;

import com.bridge.core.lib.model.SkipRecord;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.authors.HintLevel;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.traversal.EvalContext;

/**
 * One way to send a commit: the commit on one branch (or skipped, without a branch), with the
 * weight and score the rules gave it and how many following commits would go on the same branch.
 */
public class CommitPlan implements Candidate, EvalContext {

    @NotNull
    private final CommitCandidate candidate;
    @Nullable
    private final RefName refName;
    @Nullable
    private final CommitRef target;
    private final boolean skipped;
    private int weight;
    private int score;
    private int depth;
    private boolean valid;

    public CommitPlan(@NotNull CommitCandidate candidate, @Nullable RefName refName, @Nullable CommitRef target, boolean skipped) {
        this.candidate = candidate;
        this.refName = refName;
        this.target = target;
        this.skipped = skipped;
        this.valid = candidate.isValid();
    }

    /**
     * A plan that sends nothing for the commit.
     */
    @NotNull
    public static CommitPlan skip(@NotNull CommitCandidate candidate) {
        return new CommitPlan(candidate, null, null, true);
    }

    @NotNull
    public CommitCandidate getCandidate() {
        return candidate;
    }

    @NotNull
    public SkipRecord getCommitId() {
        return candidate.getCommitId();
    }

    @NotNull
    public CommitInfo getInfo() {
        return candidate.getInfo();
    }

    @Nullable
    public RefName getRefName() {
        return refName;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * How many following commits the search found going on along the same branch.
     */
    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * True when no following commit goes on along the branch.
     */
    public boolean isTerminal() {
        return depth == 0;
    }

    /**
     * The first parent, which the branch goes on from; null for a root commit.
     */
    @Nullable
    public CommitRef getParent() {
        List<CommitRef> parents = candidate.commits();
        return parents.isEmpty() ? null : parents.get(0);
    }

    /**
     * The commits whose SVN refs the plan may have to update: the parents.
     */
    @NotNull
    public List<CommitRef> getChanges() {
        return candidate.commits();
    }

    /**
     * Git refs at the commit that this plan does not put it on; they need their own task.
     */
    @NotNull
    public Set<RefName> getFailedBranches() {
        Set<RefName> failed = new LinkedHashSet<RefName>(candidate.getRefs());
        failed.remove(refName);
        return failed;
    }

    public RefName ref() {
        return refName;
    }

    public CommitRef commit() {
        return candidate.commit();
    }

    @Nullable
    public CommitRef target() {
        return target;
    }

    public List<CommitRef> commits() {
        return candidate.commits();
    }

    public int depth() {
        return candidate.depth();
    }

    /**
     * The shelf probability of the first path reaching the commit, DEFAULT when there is none.
     */
    public HintLevel position() {
        List<ChangeContext> changes = candidate.changeList();
        return changes.isEmpty() ? HintLevel.DEFAULT : changes.get(0).getLevel();
    }

    public Set<RefName> refsOfType(RefType... types) {
        return candidate.refsOfType(types);
    }

    public Set<ChangeContext> changeSet() {
        return candidate.changeSet();
    }

    public List<ChangeContext> changeList() {
        return candidate.changeList();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommitPlan)) return false;
        CommitPlan that = (CommitPlan) o;
        return skipped == that.skipped && getCommitId().equals(that.getCommitId())
                && (refName == null ? that.refName == null : refName.equals(that.refName));
    }

    public int hashCode() {
        return 31 * getCommitId().hashCode() + (refName == null ? 0 : refName.hashCode());
    }

    public String toString() {
        return "CommitPlan[" + getCommitId() + (skipped ? " skipped" : " on " + refName) + ", weight=" + weight
                + ", score=" + score + ", depth=" + depth + (valid ? "" : ", invalid") + "]";
    }
}
