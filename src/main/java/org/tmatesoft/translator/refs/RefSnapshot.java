package org.tmatesoft.translator.refs;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.RefChange;
import org.tmatesoft.translator.graph.RefDiff;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefName;

/**
 * The Git refs that SVN does not have, compared with the SVN branches as the mirror has them: each
 * change goes from the SVN commit (old) to the Git commit (new).
 */
public class RefSnapshot {

    @NotNull
    private final RefIndex svnRefs;
    @NotNull
    private final RefIndex gitRefs;
    @NotNull
    private final Map<RefName, RefChange> changes;

    RefSnapshot(@NotNull RefIndex svnRefs, @NotNull RefIndex gitRefs, @NotNull Map<RefName, RefChange> changes) {
        this.svnRefs = svnRefs;
        this.gitRefs = gitRefs;
        this.changes = changes;
    }

    public boolean hasChanges() {
        return !changes.isEmpty();
    }

    @NotNull
    public Map<RefName, RefChange> getChanges() {
        return changes;
    }

    @NotNull
    public RefIndex getSvnRefs() {
        return svnRefs;
    }

    @NotNull
    public RefIndex getGitRefs() {
        return gitRefs;
    }

    /**
     * All differences between the two sides, including the ones the snapshot leaves out.
     */
    @NotNull
    public RefDiff getDiff() {
        return RefDiff.compare(svnRefs, gitRefs);
    }

    public String toString() {
        return "RefSnapshot" + changes;
    }
}
