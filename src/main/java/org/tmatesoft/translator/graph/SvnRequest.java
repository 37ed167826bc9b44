package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a push asks of SVN: the refs as SVN has them now (source), the refs as Git has them
 * (target), and the commits of the graph that SVN does not have yet.
 */
public class SvnRequest {

    @NotNull
    private RefIndex sourceIndex;
    @NotNull
    private final RefIndex targetIndex;
    @NotNull
    private final Set<CommitRef> commits;
    @NotNull
    private final Set<RefName> blockedRefs;

    public SvnRequest(@NotNull RefIndex sourceIndex, @NotNull RefIndex targetIndex, @NotNull Set<CommitRef> commits) {
        this.sourceIndex = sourceIndex;
        this.targetIndex = targetIndex;
        this.commits = new LinkedHashSet<CommitRef>(commits);
        this.blockedRefs = new LinkedHashSet<RefName>();
    }

    /**
     * Refs as SVN has them.
     */
    @NotNull
    public RefIndex getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(@NotNull RefIndex sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    /**
     * Refs as Git has them, which SVN is to get.
     */
    @NotNull
    public RefIndex getTargetIndex() {
        return targetIndex;
    }

    @NotNull
    public RefIndex index() {
        return targetIndex;
    }

    @NotNull
    public RefIndex reverseIndex() {
        return sourceIndex;
    }

    /**
     * The commits SVN does not have yet, oldest first as given.
     */
    @NotNull
    public Set<CommitRef> getCommitRefs() {
        Set<CommitRef> pending = new LinkedHashSet<CommitRef>();
        for (CommitRef commit : commits) {
            if (!commit.isFinished()) {
                pending.add(commit);
            }
        }
        return pending;
    }

    @NotNull
    public Set<CommitRef> commits() {
        return getCommitRefs();
    }

    /**
     * Refs SVN has at the commit.
     */
    @NotNull
    public Set<RefName> refsOf(@NotNull CommitRef commit) {
        return sourceIndex.getRefs(commit.getCommitId());
    }

    public void block(@NotNull RefName ref) {
        blockedRefs.add(ref);
    }

    public boolean isBlocked(RefName ref) {
        return ref != null && blockedRefs.contains(ref);
    }

    public boolean needsCommits() {
        return !getCommitRefs().isEmpty();
    }

    public boolean needsRefs() {
        return !getRefChanges().isEmpty();
    }

    /**
     * Refs whose SVN commit differs from the Git one, blocked refs left out.
     */
    @NotNull
    public Map<RefName, RefChange> getRefChanges() {
        Map<RefName, RefChange> changes = new LinkedHashMap<RefName, RefChange>(RefDiff.compare(sourceIndex, targetIndex).getChanges());
        changes.keySet().removeAll(blockedRefs);
        return Collections.unmodifiableMap(changes);
    }

    /**
     * The commit the ref points at in SVN, or null.
     */
    public SkipRecord findSourceCommit(@NotNull RefName ref) {
        return sourceIndex.findCommit(ref);
    }

    /**
     * The graph's commit with the given id, or null when it is not part of the request.
     */
    public CommitRef findCommit(SkipRecord commitId) {
        for (CommitRef commit : commits) {
            if (commit.getCommitId().equals(commitId)) {
                return commit;
            }
        }
        return null;
    }
}
