package org.tmatesoft.translator.core.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.translator.core.conflict.ConflictTree;
import org.tmatesoft.translator.history.BranchLayoutBuilder;
import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.RevisionVisitor;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * What layout generation knows of a project: its branches (those changed at or after the minimal
 * revision), the conflicting non-branch paths, and the fetched history. The repository root path
 * "/" is never offered as a branch or a match, since no layout pattern can be made from it.
 */
class ProjectContext implements CancellationCheck {

    @NotNull
    private final BranchLayoutBuilder layoutBuilder;
    @NotNull
    private final ConflictTree conflicts;
    private final long minRevision;

    ProjectContext(@NotNull BranchLayoutBuilder layoutBuilder, @NotNull ConflictTree conflicts, long minRevision) {
        this.layoutBuilder = layoutBuilder;
        this.conflicts = conflicts;
        this.minRevision = minRevision;
    }

    public void checkCancelled() {
        layoutBuilder.checkCancelled();
    }

    /**
     * The location whose history was fetched; layout paths are relative to it.
     */
    @NotNull
    RepoPath getRoot() {
        return new RepoPath(history().getLocation().getPath());
    }

    /**
     * The branches at or below the location.
     */
    @NotNull
    PathSet branchesAt(@NotNull RepoPath location) {
        List<RepoPath> result = new ArrayList<RepoPath>();
        for (RepoPath branch : branches()) {
            if (branch.equals(location) || location.isAncestorOf(branch)) {
                result.add(branch);
            }
        }
        return new PathSet(result);
    }

    /**
     * The branches and conflicting paths the pattern matches ("*" stands for one segment).
     */
    @NotNull
    PathSet matchingPaths(@NotNull RepoPath pattern) {
        List<RepoPath> result = new ArrayList<RepoPath>();
        for (RepoPath branch : branches()) {
            if (PathSet.matches(pattern, branch)) {
                result.add(branch);
            }
        }
        for (RepoPath path : conflicts.getPaths()) {
            if (path.getSegmentCount() > 0 && PathSet.matches(pattern, path)) {
                result.add(path);
            }
        }
        return new PathSet(result);
    }

    /**
     * True for a branch that is alive at the latest revision.
     */
    boolean isBranch(@NotNull RepoPath path) {
        BranchLayoutBuilder.Branch branch = layoutBuilder.getBranch(path.toString());
        return branch != null && branch.isAlive() && branch.getLastRevision() >= minRevision;
    }

    /**
     * The number of revisions from the minimal one on that changed the path or anything below it,
     * not counting changes within the excluded paths.
     */
    long scoreOf(@NotNull final RepoPath path, @NotNull final Collection excluded) {
        final long[] score = {0};
        walk(new RevisionVisitor() {
            public void visit(CommitInfo commit) {
                checkCancelled();
                for (SVNLogEntryPath change : commit.getChangedPaths().values()) {
                    RepoPath changed = new RepoPath(change.getPath());
                    if ((changed.equals(path) || path.isAncestorOf(changed)) && !isWithin(changed, excluded)) {
                        score[0]++;
                        return;
                    }
                }
            }
        });
        return score[0];
    }

    /**
     * The last revision that changed a branch the path or pattern matches; 0 when none. Declared
     * to throw so that ranking callers handle a failure to rank.
     */
    long lastRevisionOf(@NotNull RepoPath pattern) throws TranslatorException {
        long last = 0;
        for (BranchLayoutBuilder.Branch branch : layoutBuilder.getBranches()) {
            if (PathSet.matches(pattern, new RepoPath(branch.getPath()))) {
                last = Math.max(last, branch.getLastRevision());
            }
        }
        return last;
    }

    /**
     * The SVN authors of the fetched revisions from the minimal one on.
     */
    @NotNull
    Collection getAuthors() {
        CommitAuthorCollector collector = new CommitAuthorCollector(this);
        walk(collector);
        return collector.getAuthors();
    }

    private void walk(@NotNull RevisionVisitor visitor) {
        HistoryFetcher history = history();
        long first = Math.max(minRevision, history.getFirstRevision());
        if (history.getLastRevision() >= first) {
            history.walkHistory(history.getLastRevision(), first, -1, visitor);
        }
    }

    @NotNull
    private List<RepoPath> branches() {
        List<RepoPath> result = new ArrayList<RepoPath>();
        for (BranchLayoutBuilder.Branch branch : layoutBuilder.getBranches()) {
            RepoPath path = new RepoPath(branch.getPath());
            if (path.getSegmentCount() > 0 && branch.getLastRevision() >= minRevision) {
                result.add(path);
            }
        }
        return result;
    }

    private static boolean isWithin(@NotNull RepoPath path, @Nullable Collection roots) {
        if (roots != null) {
            for (Object root : roots) {
                if (root.equals(path) || ((RepoPath) root).isAncestorOf(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    @NotNull
    private HistoryFetcher history() {
        return layoutBuilder.getHistory();
    }
}
