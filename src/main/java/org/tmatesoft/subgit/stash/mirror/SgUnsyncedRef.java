package org.tmatesoft.subgit.stash.mirror;

/**
 * A Git commit that could not be sent to Subversion and was moved aside: the ref it was moved to,
 * the ref it was pushed to (its target), and whether that target still exists.
 */
public class SgUnsyncedRef {

    private final String ref;
    private final String targetRef;
    private final String commitId;
    private final boolean targetExists;

    public SgUnsyncedRef(String ref, String targetRef, String commitId, boolean targetExists) {
        this.ref = ref;
        this.targetRef = targetRef;
        this.commitId = commitId;
        this.targetExists = targetExists;
    }

    /** Ref that holds the unsynced commit. */
    public String getRef() {
        return ref;
    }

    /** Ref the commit was pushed to. */
    public String getTargetRef() {
        return targetRef;
    }

    public String getCommitId() {
        return commitId;
    }

    public boolean targetExists() {
        return targetExists;
    }

    /**
     * Refs are equal when they name the same unsynced ref.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return ref != null ? ref.equals(((SgUnsyncedRef) o).ref) : ((SgUnsyncedRef) o).ref == null;
    }

    @Override
    public int hashCode() {
        return ref != null ? ref.hashCode() : 0;
    }

    @Override
    public String toString() {
        return ref + " -> " + targetRef;
    }
}
