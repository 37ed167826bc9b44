package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;

import java.util.Collection;

/**
 * Looks through the log of an SVN repository shared with other projects for the first revision
 * that concerns a project: the revisions before it can count as fetched.
 */
public final class RevisionScanner {

    /** Told of each changed path of the project found. */
    public interface Listener {
        void onChange(@NotNull String path, long revision, @Nullable String copyPath, long copyRevision);
    }

    private RevisionScanner() {
    }

    /**
     * Scans the revisions from start to end of the repository at the URL. The changed paths the
     * matcher accepts of the first revision that has any go to the listener. Returns the revision
     * before that one, or end when no revision concerns the project; never less than
     * lastSyncRevision, never more than head.
     *
     * @param tip    the last revision known before the scan; returned when start lies after end
     * @param layout when not null, paths below the project count only inside one of its roots
     */
    public static long scan(@NotNull SvnAccess access, @NotNull RepoLocation url, long tip, long start, long end,
                            @NotNull PathMatcher matcher, long lastSyncRevision, long head, @Nullable EditorContext layout,
                            @NotNull Listener listener) throws SVNException {
        if (start > end) {
            return Math.min(tip, head);
        }
        SVNRepository svn = access.getRepositoryPool().createRepository(url.toSvnUrl(), true);
        try {
            String project = url.getPath().substring(svn.getRepositoryRoot(true).getPath().length());
            Collection entries = svn.log(new String[]{""}, null, start, end, true, false);
            for (Object item : entries) {
                SVNLogEntry entry = (SVNLogEntry) item;
                boolean found = false;
                for (SVNLogEntryPath change : entry.getChangedPaths().values()) {
                    if (matcher.matches(change.getPath()) && inLayout(layout, project, change.getPath())) {
                        listener.onChange(change.getPath(), entry.getRevision(), change.getCopyPath(), change.getCopyRevision());
                        found = true;
                    }
                }
                if (found) {
                    return Math.min(Math.max(entry.getRevision() - 1, lastSyncRevision), head);
                }
            }
            return Math.min(Math.max(end, lastSyncRevision), head);
        } finally {
            svn.closeSession();
        }
    }

    private static boolean inLayout(@Nullable EditorContext layout, @NotNull String project, @NotNull String path) {
        if (layout == null || !path.startsWith(project + "/")) {
            return true;
        }
        return layout.lookup(path.substring(project.length() + 1)) != null;
    }
}
