/*
 * Builds a ConflictTree for the branches of a layout builder in three passes that share the sets
 * branchPaths, parents and tree. First it walks up from each branch to the location and gathers
 * the ancestor directories. Then it lists each of those directories at the latest revision through
 * one SVNKit session. Last, it walks the fetched history from the last revision back to the first,
 * looking for directories added or replaced under them. Progress goes to the listener callbacks,
 * and cancellation is checked before each listed directory and each visited commit.
 */
package org.tmatesoft.translator.core.conflict;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.core.layout.RepoPath;
import org.tmatesoft.translator.history.BranchLayoutBuilder;
import org.tmatesoft.translator.history.BranchLocation;
import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.DelegatingHistoryListener;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.RepositoryConnectionFactory;
import org.tmatesoft.translator.history.RevisionVisitor;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Collects the non-branch paths that intersect with the branches found: every directory between
 * the location and a branch, and every directory inside such a directory that is not a branch,
 * whether it is there at the latest revision or was added to it at some point of the fetched
 * history. Files are left out: they are never taken for branches.
 */
public class ConflictDetector extends DelegatingHistoryListener {

    @NotNull
    private final BranchLayoutBuilder layoutBuilder;
    @NotNull
    private final RepositoryConnectionFactory factory;

    public ConflictDetector(@NotNull BranchLayoutBuilder layoutBuilder, @NotNull RepositoryConnectionFactory factory) {
        this.layoutBuilder = layoutBuilder;
        this.factory = factory;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions leave the method without a throws clause.
     */
    @SneakyThrows
    @NotNull
    public ConflictTree detect() {
        checkCancelled();
        pathsDiscoveryStarted();
        HistoryFetcher history = layoutBuilder.getHistory();
        BranchLocation location = history.getLocation();
        final Set<String> branchPaths = new HashSet<String>();
        // Sorted with the SVN path comparator and free of duplicates, so an ancestor shared by
        // several branches is listed once and progress runs in path order.
        final Set<String> parents = new TreeSet<String>(SVNPathUtil.PATH_COMPARATOR);
        for (BranchLayoutBuilder.Branch branch : layoutBuilder.getBranches()) {
            branchPaths.add(branch.getPath());
            String parent = SVNPathUtil.removeTail(branch.getPath());
            // Climbs from the branch's parent up to and including the location, then stops. For
            // example, location /repo and branch /repo/a/branches/x add /repo/a/branches, /repo/a
            // and /repo.
            while (SVNPathUtil.isAncestor(location.getPath(), parent)) {
                parents.add(parent);
                if (parent.equals(location.getPath())) {
                    break;
                }
                parent = SVNPathUtil.removeTail(parent);
            }
        }
        final ConflictTree tree = new ConflictTree();
        for (String parent : parents) {
            // The location, and any directory that is itself a branch, lie above branches but are
            // not conflicts.
            if (!branchPaths.contains(parent) && !parent.equals(location.getPath())) {
                tree.add(new RepoPath(parent));
            }
        }
        SVNRepository repository = factory.createRepository(location.getRepositoryRoot());
        try {
            long count = 0;
            for (String parent : parents) {
                checkCancelled();
                // Revision -1 means the latest one. A parent that no longer exists there as a
                // directory is skipped but still counted for progress.
                if (repository.checkPath(parent, -1) == SVNNodeKind.DIR) {
                    for (Object entry : repository.getDir(parent, -1, null, (Collection) null)) {
                        String child = SVNPathUtil.append(parent, ((SVNDirEntry) entry).getName());
                        if (((SVNDirEntry) entry).getKind() != SVNNodeKind.FILE && !branchPaths.contains(child)) {
                            tree.add(new RepoPath(child));
                        }
                    }
                }
                pathsDiscovered(++count, parents.size());
            }
        } catch (SVNException e) {
            throw TranslatorException.wrap(e, "Cannot list the directories of '%s'", location);
        } finally {
            // Closed in finally, so the session is released even when listing fails.
            repository.closeSession();
        }
        history.walkHistory(history.getLastRevision(), Math.max(0, history.getFirstRevision()), -1, new RevisionVisitor() {
            public void visit(CommitInfo commit) {
                checkCancelled();
                for (SVNLogEntryPath change : commit.getChangedPaths().values()) {
                    // Only additions and replacements of non-file nodes directly under a collected
                    // parent count. This catches directories that were later deleted, which the
                    // listing above cannot see.
                    if ((change.getType() == 'A' || change.getType() == 'R') && change.getKind() != SVNNodeKind.FILE
                            && !branchPaths.contains(change.getPath())
                            && parents.contains(SVNPathUtil.removeTail(change.getPath()))) {
                        tree.add(new RepoPath(change.getPath()));
                    }
                }
            }
        });
        pathsDiscoveryCompleted();
        return tree;
    }
}
