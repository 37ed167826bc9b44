/*
 * Pairs a ref with a HintWeight and never changes afterwards: scale and withFactor build a new
 * instance. The two-argument of and create build the same thing. The three-argument create first
 * resolves a plain name to a branch ref through the repository layout. The ordering puts the
 * heavier weight first and breaks ties by the ref names' text.
 */
package org.tmatesoft.translator.push.planner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.sync2.RepositoryLayout;

/**
 * A branch proposed for a commit, with the weight of the evidence. Candidates sort by weight,
 * heaviest first, then by name.
 */
public final class BranchCandidate implements Comparable<BranchCandidate> {

    @NotNull
    private final RefName refName;
    @NotNull
    private final HintWeight weight;

    private BranchCandidate(@NotNull RefName refName, @NotNull HintWeight weight) {
        this.refName = refName;
        this.weight = weight;
    }

    @NotNull
    public static BranchCandidate of(@NotNull RefName refName, @NotNull HintWeight weight) {
        return new BranchCandidate(refName, weight);
    }

    @NotNull
    public static BranchCandidate create(@NotNull RefName refName, @NotNull HintWeight weight) {
        return of(refName, weight);
    }

    /**
     * A candidate for the branch the layout maps under this name, or null when the layout maps
     * no branch by that name.
     */
    @Nullable
    public static BranchCandidate create(@Nullable String name, @NotNull HintWeight weight, @NotNull RepositoryLayout layout) {
        // A null or empty name gives null without consulting the layout.
        if (name == null || name.length() == 0) {
            return null;
        }
        // The lookup is limited to BRANCH entries, so a name that maps only to a tag gives null.
        RefName ref = layout.findEntry(name, RefType.BRANCH);
        return ref == null ? null : of(ref, weight);
    }

    @NotNull
    public RefName getRefName() {
        return refName;
    }

    @NotNull
    public RefName getRef() {
        return refName;
    }

    @NotNull
    public HintWeight getWeight() {
        return weight;
    }

    @NotNull
    public BranchCandidate scale(float factor) {
        // The old weight is left as it is; the scaled one goes into a new candidate.
        return of(refName, weight.scale(factor));
    }

    @NotNull
    public BranchCandidate withFactor(float factor) {
        return scale(factor);
    }

    public int compareTo(@NotNull BranchCandidate o) {
        // Putting o's weight first reverses HintWeight's own order, so the heavier candidate sorts
        // ahead; on equal weight the names' strings compare in the usual order.
        int result = o.weight.compareTo(weight);
        return result != 0 ? result : refName.toString().compareTo(o.refName.toString());
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BranchCandidate)) return false;
        BranchCandidate that = (BranchCandidate) o;
        return refName.equals(that.refName) && weight.equals(that.weight);
    }

    public int hashCode() {
        return 31 * refName.hashCode() + weight.hashCode();
    }

    public String toString() {
        return refName.describe() + "=" + weight;
    }
}
