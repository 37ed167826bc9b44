package org.tmatesoft.translator.refs;

import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.CancellationHandler;
import com.bridge.core.lib.translation.TranslationContext;
import com.shared.lib.core.errors.CoreException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.RefChange;
import org.tmatesoft.translator.graph.RefDiff;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.sync2.MetadataStorage;
import org.tmatesoft.translator.sync2.ProgressTracker;

/**
 * Finds the Git refs that SVN does not have. A Git ref that SVN has moved past (the Git commit is
 * an ancestor of the SVN one) or deleted (the Git commit is in SVN already) is brought up to date
 * by the fetch and is left out, and so is a ref whose Git commit was listed as already sent.
 */
public class RefSnapshotBuilder {

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final RefSource source;
    @NotNull
    private final List unsyncedCommits;
    @NotNull
    private final RefIndex gitRefs;
    @NotNull
    private final RefIndex svnRefs;

    public RefSnapshotBuilder(@NotNull TranslationContext context, @NotNull RefSource source, @NotNull List unsyncedCommits,
                              @NotNull RefIndex gitRefs, @NotNull RefIndex svnRefs) {
        this.context = context;
        this.source = source;
        this.unsyncedCommits = unsyncedCommits;
        this.gitRefs = gitRefs;
        this.svnRefs = svnRefs;
    }

    /**
     * @param keepDeletions whether Git refs deleted while SVN still has the branch count as changes
     */
    @NotNull
    public RefSnapshot build(@NotNull CancellationHandler cancellation, boolean keepDeletions) throws CoreException {
        Map<RefName, RefChange> changes = new LinkedHashMap<RefName, RefChange>();
        for (Map.Entry<RefName, RefChange> entry : RefDiff.compare(svnRefs, gitRefs).getChanges().entrySet()) {
            cancellation.checkCancelled();
            RefChange change = entry.getValue();
            SkipRecord gitCommit = change.getNewId();
            if (gitCommit == null) {
                if (keepDeletions) {
                    changes.put(entry.getKey(), change);
                }
                continue;
            }
            if (unsyncedCommits.contains(gitCommit) || isBehind(gitCommit, change.getOldId())) {
                continue;
            }
            changes.put(entry.getKey(), change);
        }
        return new RefSnapshot(svnRefs, gitRefs, changes);
    }

    private boolean isBehind(@NotNull SkipRecord gitCommit, SkipRecord svnCommit) throws CoreException {
        if (svnCommit == null) {
            return new MetadataStorage(context, ProgressTracker.NONE).findMapping(gitCommit) != null;
        }
        try {
            return source.isAncestor(gitCommit, svnCommit);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }
}
