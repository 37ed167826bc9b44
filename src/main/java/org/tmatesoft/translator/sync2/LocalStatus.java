package org.tmatesoft.translator.sync2;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.RefDiff;
import org.tmatesoft.translator.graph.RefIndex;

/**
 * The Git side of a mirror against the SVN side: refs whose Git commit is not the one SVN has,
 * and the batches of unsynced commits kept aside.
 */
public class LocalStatus {

    @NotNull
    private final RefDiff refChanges;
    @NotNull
    private final List<CommitBatch> batches;

    public LocalStatus(@NotNull RefIndex svnRefs, @NotNull RefIndex gitRefs, @NotNull List<CommitBatch> batches) {
        this.refChanges = RefDiff.compare(svnRefs, gitRefs);
        this.batches = batches;
    }

    /** True when Git has refs SVN does not have yet. */
    public boolean hasChanges() {
        return !refChanges.getChanges().isEmpty();
    }

    @NotNull
    public RefDiff getRefChanges() {
        return refChanges;
    }

    @NotNull
    public List<CommitBatch> getBatches() {
        return batches;
    }
}
