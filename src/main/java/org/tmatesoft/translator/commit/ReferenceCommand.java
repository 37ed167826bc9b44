/*
 * Describes one change to a branch: how its reference moves, an optional tree range, a branch
 * change and an optional merge-info update. The three factories set unused parts to neutral
 * values: CommitRange.EMPTY, BranchChange.empty() or forBranch(), and null. isCompatibleWith and
 * merge combine two commands on the same branch part by part, each part through its own merge
 * rule; isCompatibleWith runs those same merges and only checks for null, while merge builds the
 * combined command.
 */
package org.tmatesoft.translator.commit;

import com.bridge.core.lib.model.RootInfo;
import com.gitsvn.core.git.repository.MergeInfoUpdate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.push.planner.BranchChange;

public class ReferenceCommand {

    @NotNull
    private final ReferenceModification referenceModification;

    @NotNull
    private final RefName branch;

    @NotNull
    private final CommitRange treeModification;

    @NotNull
    private final BranchChange branchModification;

    @Nullable
    private final MergeInfoUpdate mergeInfoUpdate;

    /**
     * Used for a commit with no tree range; the branch change records the given uuid and revision
     * via BranchChange.of.
     */
    public static ReferenceCommand createForCommit(@NotNull ReferenceModification referenceModification, @NotNull RefName branch, @Nullable RootInfo originalUuid, long originalRevision) {

        return new ReferenceCommand(referenceModification, branch, CommitRange.EMPTY, BranchChange.of(originalUuid, originalRevision), null);
    }

    /**
     * Carries a real tree range and merge-info update but an empty branch change.
     */
    public static ReferenceCommand createWithMergeInfo(@NotNull ReferenceModification referenceModification, @NotNull RefName branch, @NotNull CommitRange treeModification, @Nullable MergeInfoUpdate miu) {
        return new ReferenceCommand(referenceModification, branch, treeModification, BranchChange.empty(), miu);
    }

    public static ReferenceCommand createForBranch(@NotNull ReferenceModification referenceModification, @NotNull RefName branch) {
        return new ReferenceCommand(referenceModification, branch, CommitRange.EMPTY, BranchChange.forBranch(), null);
    }

    private ReferenceCommand(@NotNull ReferenceModification referenceModification, @NotNull RefName branch, @NotNull CommitRange treeModification, @NotNull BranchChange branchModification, @Nullable MergeInfoUpdate mergeInfoUpdate) {
        this.referenceModification = referenceModification;
        this.branch = branch;
        this.treeModification = treeModification;
        this.branchModification = branchModification;
        this.mergeInfoUpdate = mergeInfoUpdate;
    }

    @NotNull
    public RefName getBranch() {
        return branch;
    }

    @NotNull
    public ReferenceModification getReferenceModification() {
        return referenceModification;
    }

    @NotNull
    public CommitRange getTreeModification() {
        return treeModification;
    }

    @NotNull
    public BranchChange getBranchModification() {
        return branchModification;
    }

    @Nullable
    public MergeInfoUpdate getMergeInfoUpdate() {
        return mergeInfoUpdate;
    }

    /**
     * Returns true only if the branches are equal, the reference, tree and branch merges each
     * yield non-null, and at most one side has a merge-info update; this last check is what keeps
     * merge from throwing.
     */
    public boolean isCompatibleWith(@NotNull ReferenceCommand other) {
        if (!branchMatches(other)) {
            return false;
        }
        if (!canMergeReference(other)) {
            return false;
        }
        if (!canMergeTree(other)) {
            return false;
        }
        if (!canMergeBranch(other)) {
            return false;
        }
        if (!mergeInfoCompatible(other)) {
            return false;
        }

        return true;
    }

    /**
     * Combines this command with a following one on the same branch, returning null when any part
     * cannot be merged. It throws IllegalArgumentException when both sides carry a merge-info
     * update, so callers should test isCompatibleWith first. Example: reference A to B merged with
     * B to C gives A to C, and if only the other command has a tree range, that range is kept.
     */
    @Nullable
    public ReferenceCommand merge(@NotNull ReferenceCommand other) {
        if (!branch.equals(other.getBranch())) {
            return null;
        }

        ReferenceModification ref = mergeReference(other);
        if (ref == null) {
            return null;
        }
        CommitRange tree = mergeTree(other);
        if (tree == null) {
            return null;
        }
        // This local BranchChange shadows the branch field, which is why the constructor call
        // below uses this.branch for the RefName.
        BranchChange branch = mergeBranch(other);
        if (branch == null) {
            return null;
        }

        MergeInfoUpdate miu = mergeInfoUpdateValues(mergeInfoUpdate, other.getMergeInfoUpdate());

        return new ReferenceCommand(ref, this.branch, tree, branch, miu);
    }

    private boolean branchMatches(@NotNull ReferenceCommand other) {
        return branch.equals(other.getBranch());
    }

    private boolean canMergeReference(@NotNull ReferenceCommand other) {
        return mergeReference(other) != null;
    }

    private boolean canMergeTree(@NotNull ReferenceCommand other) {
        return mergeTree(other) != null;
    }

    /**
     * A null result from BranchChange.merge counts as not mergeable.
     */
    private boolean canMergeBranch(@NotNull ReferenceCommand other) {
        return mergeBranch(other) != null;
    }


    /**
     * Both non-null would make mergeInfoUpdateValues throw, so that case is reported as
     * incompatible.
     */
    private boolean mergeInfoCompatible(@NotNull ReferenceCommand other) {
        return mergeInfoUpdate == null || other.getMergeInfoUpdate() == null;
    }


    private ReferenceModification mergeReference(ReferenceCommand other) {
        return mergeReferenceModification(referenceModification, other.getReferenceModification());
    }


    @Nullable
    private CommitRange mergeTree(ReferenceCommand other) {
        return mergeTreeModification(treeModification, other.getTreeModification());
    }


    @Nullable
    private BranchChange mergeBranch(ReferenceCommand other) {
        return mergeBranchModification(branchModification, other.getBranchModification());
    }


    @Nullable
    private static ReferenceModification mergeReferenceModification(ReferenceModification m1, ReferenceModification m2) {
        return m1.merge(m2);
    }


    /**
     * At most one of the two may be a real tree modification; otherwise they cannot be merged.
     */
    @Nullable
    private static CommitRange mergeTreeModification(CommitRange m1, CommitRange m2) {
        // Checks by identity against the shared EMPTY instance. If both are EMPTY, m2 is returned,
        // which is EMPTY again; if both are real ranges, the result is null.
        if (m1 == CommitRange.EMPTY) {
            return m2;
        }
        if (m2 == CommitRange.EMPTY) {
            return m1;
        }
        return null;
    }


    @Nullable
    private static BranchChange mergeBranchModification(BranchChange m1, BranchChange m2) {
        return m1.merge(m2);
    }


    /**
     * Keeps whichever side is set, or null if neither is; both set is treated as a caller error.
     */
    @Nullable
    private static MergeInfoUpdate mergeInfoUpdateValues(@Nullable MergeInfoUpdate miu1, @Nullable MergeInfoUpdate miu2) {
        if (miu1 == null) {
            return miu2;
        }
        if (miu2 == null) {
            return miu1;
        }
        throw new IllegalArgumentException();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReferenceCommand that = (ReferenceCommand) o;

        if (!branch.equals(that.branch)) {
            return false;
        }
        if (!branchModification.equals(that.branchModification)) {
            return false;
        }
        // Equality covers all five parts; the merge-info update is the only one allowed to be
        // null.
        if (mergeInfoUpdate != null ? !mergeInfoUpdate.equals(that.mergeInfoUpdate) : that.mergeInfoUpdate != null) {
            return false;
        }
        if (!referenceModification.equals(that.referenceModification)) {
            return false;
        }
        if (!treeModification.equals(that.treeModification)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = referenceModification.hashCode();
        result = 31 * result + branch.hashCode();
        result = 31 * result + treeModification.hashCode();
        result = 31 * result + branchModification.hashCode();
        result = 31 * result + (mergeInfoUpdate != null ? mergeInfoUpdate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return describe(true);
    }

    /**
     * With deep false the merge-info update is left out; CommitTask.toSummary uses this for its
     * shorter text.
     */
    @SuppressWarnings({"SameParameterValue"})
    @NotNull
    public String describe(boolean deep) {

        StringBuilder sb = new StringBuilder();
        sb.append("ReferenceCommand{");
        sb.append("branch=").append(branch);
        sb.append(", referenceModification=").append(referenceModification);
        sb.append(", treeModification=").append(treeModification);
        sb.append(", branchModification=").append(branchModification);
        if (deep) {
            sb.append(", mergeInfoUpdate=").append(mergeInfoUpdate);
        }
        sb.append('}');
        return sb.toString();
    }


}
