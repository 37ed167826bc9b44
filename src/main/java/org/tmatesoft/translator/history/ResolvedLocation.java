/*
 * Pairs a branch location with a revision in final fields, with equality and hashing over both, so
 * two lookups reaching the same path at the same revision compare equal.
 */
package org.tmatesoft.translator.history;

import org.jetbrains.annotations.NotNull;

/**
 * A location pinned to a revision, as found by the peg and origin lookups.
 */
public class ResolvedLocation {

    @NotNull
    private final BranchLocation location;
    private final long revision;

    public ResolvedLocation(@NotNull BranchLocation location, long revision) {
        this.location = location;
        this.revision = revision;
    }

    @NotNull
    public BranchLocation getLocation() {
        return location;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResolvedLocation)) {
            return false;
        }
        ResolvedLocation that = (ResolvedLocation) o;
        return revision == that.revision && location.equals(that.location);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit revision into an int by XOR of its high and low halves, the same mix as
        // Long.hashCode; revision 12 adds just 12.
        return 31 * location.hashCode() + (int) (revision ^ (revision >>> 32));
    }

    /**
     * Reads like "/project/trunk@12".
     */
    @Override
    public String toString() {
        return location.getPath() + "@" + revision;
    }
}
