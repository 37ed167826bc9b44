package org.tmatesoft.translator.history;

import java.util.Map;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNLogEntryPath;

/**
 * One SVN revision of the cached history: the Git commit that holds it (author, date and message
 * of the revision), its number and the paths it changed, keyed by absolute path.
 */
public class CommitInfo {

    @NotNull
    private final RevCommit commit;
    private final long revision;
    @NotNull
    private final Map<String, SVNLogEntryPath> changedPaths;

    public CommitInfo(@NotNull RevCommit commit, long revision, @NotNull Map<String, SVNLogEntryPath> changedPaths) {
        this.commit = commit;
        this.revision = revision;
        this.changedPaths = changedPaths;
    }

    @NotNull
    public RevCommit getCommit() {
        return commit;
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public Map<String, SVNLogEntryPath> getChangedPaths() {
        return changedPaths;
    }

    @Override
    public String toString() {
        return "r" + revision;
    }
}
