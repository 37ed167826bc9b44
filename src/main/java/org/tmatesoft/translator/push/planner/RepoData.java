/*
 * Caches commit metadata in one map keyed by commit id, and both lookups share that map. A miss in
 * either lookup asks the reader and stores what it returns. loadData can seed the map from
 * candidates that already carry their info, so those commits need no read.
 */
package org.tmatesoft.translator.push.planner;

import com.bridge.core.lib.model.SkipRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.CommitInfoReader;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.push.candidates.Candidate;

/**
 * Commit metadata for the planner, read once per commit and kept.
 */
public class RepoData {

    @NotNull
    private final CommitInfoReader reader;
    @NotNull
    private final Map<SkipRecord, CommitInfo> infos = new HashMap<SkipRecord, CommitInfo>();

    public RepoData(@NotNull CommitInfoReader reader) {
        this.reader = reader;
    }

    @NotNull
    public CommitInfo findFileData(@NotNull CommitRef commit) {
        // The lookup uses the ref's commit id, so an entry stored by findNodeData or loadData for
        // the same id serves here too, even though a miss reads through getInfo with the ref
        // itself.
        CommitInfo info = infos.get(commit.getCommitId());
        if (info == null) {
            info = reader.getInfo(commit);
            infos.put(commit.getCommitId(), info);
        }
        return info;
    }

    @NotNull
    public CommitInfo findNodeData(@NotNull SkipRecord commitId) {
        // This shares the map with findFileData, so a commit cached through its ref is found here
        // by its bare id.
        CommitInfo info = infos.get(commitId);
        if (info == null) {
            info = reader.readInfo(commitId);
            infos.put(commitId, info);
        }
        return info;
    }

    /**
     * Keeps the metadata the candidates already carry.
     */
    public void loadData(@NotNull Set commits) {
        // The raw set is cast element by element, so every element must be a Candidate. Put
        // replaces any info already cached for the same id.
        for (Candidate candidate : (Set<Candidate>) commits) {
            infos.put(candidate.getCommitId(), candidate.getInfo());
        }
    }
}
