package org.tmatesoft.translator.push.planner;

import com.bridge.core.lib.model.RootInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What happens to the SVN branch of a command: it is created (copied from a root at a revision,
 * or from nothing), modified, deleted, or deleted and created again (replaced).
 */
public final class BranchChange {

    private static final BranchChange EMPTY = new BranchChange(ChangeType.MODIFICATION, null, -1);
    private static final BranchChange DELETION = new BranchChange(ChangeType.DELETION, null, -1);

    @NotNull
    private final ChangeType changeType;
    @Nullable
    private final RootInfo rootInfo;
    private final long revision;

    private BranchChange(@NotNull ChangeType changeType, @Nullable RootInfo rootInfo, long revision) {
        this.changeType = changeType;
        this.rootInfo = rootInfo;
        this.revision = revision;
    }

    /**
     * Creation of the branch as a copy of the root at the revision; a null root creates it empty.
     */
    @NotNull
    public static BranchChange of(@Nullable RootInfo rootInfo, long revision) {
        return new BranchChange(ChangeType.CREATION, rootInfo, revision);
    }

    /**
     * No change to the branch itself.
     */
    @NotNull
    public static BranchChange empty() {
        return EMPTY;
    }

    /**
     * The branch leaves its commit: on its own a deletion.
     */
    @NotNull
    public static BranchChange forBranch() {
        return DELETION;
    }

    @NotNull
    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * The root the branch is copied from.
     */
    @Nullable
    public RootInfo getRootInfo() {
        return rootInfo;
    }

    /**
     * The revision the branch is copied from, -1 when it is not copied.
     */
    public long getMergeInfo() {
        return revision;
    }

    /**
     * An empty change leaves the other one; a deletion followed by a creation is a replacement.
     * Anything else does not combine and gives null.
     */
    @Nullable
    public BranchChange merge(@NotNull BranchChange other) {
        if (this == EMPTY || (changeType == ChangeType.MODIFICATION && rootInfo == null)) {
            return other;
        }
        if (other.changeType == ChangeType.MODIFICATION && other.rootInfo == null) {
            return this;
        }
        if (changeType == ChangeType.DELETION && other.changeType == ChangeType.CREATION) {
            return new BranchChange(ChangeType.REPLACEMENT, other.rootInfo, other.revision);
        }
        return null;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BranchChange)) return false;
        BranchChange that = (BranchChange) o;
        return changeType == that.changeType && revision == that.revision
                && (rootInfo == null ? that.rootInfo == null : rootInfo.equals(that.rootInfo));
    }

    public int hashCode() {
        int result = changeType.hashCode();
        result = 31 * result + (rootInfo != null ? rootInfo.hashCode() : 0);
        return 31 * result + (int) (revision ^ (revision >>> 32));
    }

    public String toString() {
        return changeType.toString().toLowerCase() + (rootInfo == null ? "" : " from " + rootInfo + "@" + revision);
    }
}
