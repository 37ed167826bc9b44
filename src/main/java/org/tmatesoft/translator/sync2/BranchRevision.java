/*
 * Pairs a branch root with a revision number as a value key, so that two instances with an equal
 * root and the same revision find the same map entry. Both fields are final and set once by the
 * constructor.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.model.RootInfo;

class BranchRevision {

    final RootInfo branch;
    final long revision;

    public BranchRevision(RootInfo branchBinding, long revision) {
        this.branch = branchBinding;
        this.revision = revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BranchRevision that = (BranchRevision) o;

        if (revision != that.revision) return false;
        if (branch != null ? !branch.equals(that.branch) : that.branch != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = branch != null ? branch.hashCode() : 0;
        // Folds the 64-bit revision into an int by XOR-ing its high and low halves, as
        // Long.hashCode does; for example, revision 5 contributes 5.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "BranchRevision{" +
                "branchBinding=" + branch +
                ", revision=" + revision +
                '}';
    }
}
