package org.tmatesoft.translator.history;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Finds the branches of a project in its fetched history. The origin is the first branch; every
 * later copy of a branch (or of a directory holding branches, or of a directory inside a branch)
 * to a place outside all live branches makes a new branch. Deleting a branch, or a parent of it,
 * ends its life. The revisions are processed oldest first; later builds go on from the last
 * revision built.
 */
public class BranchLayoutBuilder extends DelegatingHistoryListener {

    @NotNull
    private final HistoryFetcher history;
    @Nullable
    private ResolvedLocation origin;
    private final Map<String, Branch> branches = new TreeMap<String, Branch>(SVNPathUtil.PATH_COMPARATOR);
    private long firstRevision = -1;
    private long lastRevision = -1;

    /**
     * The history is read through the fetcher, which keeps it in the Git repository at gitDir.
     */
    public BranchLayoutBuilder(@NotNull HistoryFetcher history, @NotNull File gitDir) {
        this.history = history;
    }

    @NotNull
    public HistoryFetcher getHistory() {
        return history;
    }

    @Nullable
    public ResolvedLocation getOrigin() {
        return origin;
    }

    public void setOrigin(@Nullable ResolvedLocation origin) {
        this.origin = origin;
    }

    /**
     * Forgets the branches found so far; with clearHistory the fetched history goes as well.
     */
    @SneakyThrows
    public void reset(boolean clearHistory) {
        branches.clear();
        firstRevision = -1;
        lastRevision = -1;
        if (clearHistory) {
            history.clearRefs();
        }
    }

    /**
     * Processes the fetched revisions not yet processed; with rebuild it starts over from the
     * origin.
     */
    @SneakyThrows
    public void build(boolean rebuild) {
        if (rebuild) {
            reset(false);
        }
        if (origin == null) {
            throw TranslatorException.create("Cannot build the branches layout: no origin location is known.");
        }
        checkCancelled();
        layoutBuildingStarted(this);
        if (lastRevision < 0) {
            firstRevision = origin.getRevision();
            addBranch(origin.getLocation().getPath(), origin.getRevision());
        }
        final long start = lastRevision < 0 ? origin.getRevision() : lastRevision + 1;
        final long last = history.getLastRevision();
        if (start <= last) {
            history.walkHistory(start, last, -1, new RevisionVisitor() {
                public void visit(CommitInfo commit) throws CancelledException {
                    checkCancelled();
                    apply(commit);
                    layoutBuilt(BranchLayoutBuilder.this, commit.getRevision() - start + 1, last - start + 1);
                }
            });
            lastRevision = last;
        } else if (lastRevision < 0) {
            lastRevision = origin.getRevision();
        }
        layoutBuildingCompleted(this);
    }

    /**
     * Releases the Git repository when release is set; the branches found stay available.
     */
    public void finish(boolean release) {
        if (release) {
            history.reset();
        }
    }

    public long getFirstRevision() {
        return firstRevision;
    }

    public long getLastRevision() {
        return lastRevision;
    }

    /**
     * Every branch found, live or not, in SVN path order.
     */
    @NotNull
    public Collection<Branch> getBranches() {
        return Collections.unmodifiableCollection(branches.values());
    }

    /**
     * The branch at the path, or null.
     */
    @Nullable
    public Branch getBranch(@NotNull String path) {
        return branches.get(path);
    }

    private void apply(@NotNull CommitInfo commit) {
        long revision = commit.getRevision();
        Collection<SVNLogEntryPath> changes = commit.getChangedPaths().values();
        for (SVNLogEntryPath change : changes) {
            if (change.getType() == 'D' || change.getType() == 'R') {
                for (Branch branch : branches.values()) {
                    if (branch.isAlive() && branch.created < revision && SVNPathUtil.isAncestor(change.getPath(), branch.path)) {
                        branch.deleted = revision;
                    }
                }
            }
        }
        for (SVNLogEntryPath change : changes) {
            if (change.getCopyPath() != null && (change.getType() == 'A' || change.getType() == 'R')
                    && findLiveBranch(change.getPath()) == null) {
                copy(change, revision);
            }
        }
        for (Branch branch : branches.values()) {
            if (!branch.isAlive()) {
                continue;
            }
            for (SVNLogEntryPath change : changes) {
                if (SVNPathUtil.isAncestor(branch.path, change.getPath())) {
                    branch.touch(revision);
                    break;
                }
            }
        }
    }

    private void copy(@NotNull SVNLogEntryPath change, long revision) {
        String source = change.getCopyPath();
        long sourceRevision = change.getCopyRevision();
        boolean copiedBranches = false;
        for (Branch branch : new ArrayList<Branch>(branches.values())) {
            if (branch.isAliveAt(sourceRevision) && SVNPathUtil.isAncestor(source, branch.path)) {
                addBranch(SVNPathUtil.append(change.getPath(), branch.path.substring(source.length())), revision);
                copiedBranches = true;
            }
        }
        if (copiedBranches || change.getKind() == SVNNodeKind.FILE) {
            return;
        }
        for (Branch branch : new ArrayList<Branch>(branches.values())) {
            if (branch.isAliveAt(sourceRevision) && SVNPathUtil.isAncestor(branch.path, source)) {
                addBranch(change.getPath(), revision);
                return;
            }
        }
    }

    @Nullable
    private Branch findLiveBranch(@NotNull String path) {
        for (Branch branch : branches.values()) {
            if (branch.isAlive() && SVNPathUtil.isAncestor(branch.path, path)) {
                return branch;
            }
        }
        return null;
    }

    private void addBranch(@NotNull String path, long revision) {
        Branch branch = branches.get(path);
        if (branch == null) {
            branch = new Branch(path);
            branches.put(path, branch);
        }
        branch.created = revision;
        branch.deleted = -1;
        branch.touch(revision);
    }

    /**
     * A branch path with its life span and activity: the revision of its latest creation, of its
     * deletion (-1 while alive), of its last change, and how many revisions changed it.
     */
    public static final class Branch {
        @NotNull
        private final String path;
        private long created = -1;
        private long deleted = -1;
        private long lastChanged = -1;
        private long revisionCount;

        Branch(@NotNull String path) {
            this.path = path;
        }

        @NotNull
        public String getPath() {
            return path;
        }

        public long getLastRevision() {
            return lastChanged;
        }

        public long getRevisionCount() {
            return revisionCount;
        }

        public boolean isAlive() {
            return deleted < 0;
        }

        boolean isAliveAt(long revision) {
            return created <= revision && (deleted < 0 || deleted > revision);
        }

        void touch(long revision) {
            if (lastChanged != revision) {
                lastChanged = revision;
                revisionCount++;
            }
        }

        @Override
        public String toString() {
            return path + "@" + created + (deleted < 0 ? "" : "-" + deleted);
        }
    }
}
