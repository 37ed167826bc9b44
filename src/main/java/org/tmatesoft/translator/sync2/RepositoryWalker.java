/*
 * Walks the directory tree of a Subversion repository breadth first from its root. Every visited
 * path goes to each registered PathHandler, and finish is called on them once the walk ends
 * without error. walk opens a session for the location's URL, traverse drains a FIFO queue seeded
 * with the root, and listSubdirectories lists each directory so its child directories are queued.
 * Descent is bounded by depth and, deeper down, by whether a directory holds files; cancellation
 * is checked before each path.
 */
package org.tmatesoft.translator.sync2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.util.TranslatorException;

import com.shared.git.core.util.PathUtil;
import com.bridge.core.lib.model.RepoLocation;

class RepositoryWalker {
    // paths at this depth are reported but not listed any further
    private static final int SKIP_DEPTH = 8;
    // from this depth on, a directory that holds files is not descended into
    private static final int FILE_CHECK_DEPTH = SKIP_DEPTH - 4;

    /**
     * Called in registration order for each path, and again for finish.
     */
    private final List<PathHandler> listeners;
    /**
     * Paths still to visit; FIFO order makes the walk breadth first, so all paths of one depth are
     * reported before deeper ones.
     */
    private final Queue<String> pending;
    private final CancellationCheck context;

    RepositoryWalker(CancellationCheck context) {
        listeners = new ArrayList<PathHandler>();
        pending = new LinkedList<String>();
        // A null check is replaced by CancellationCheck.NONE so traverse never has to test for
        // null.
        this.context = context != null ? context : CancellationCheck.NONE;
    }

    public void addListener(@NotNull PathHandler listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are told of the finish only after traverse completes. An SVNException is rethrown
     * as TranslatorException, and the session is closed on every path out.
     */
    @SneakyThrows
    public void walk(@NotNull RepoLocation translation) {
        SVNRepository repository = null;
        try {
            repository = openRepository(translation);
            traverse(repository);
            notifyFinished();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    @NotNull
    private SVNRepository openRepository(@NotNull RepoLocation translation) throws SVNException {
        return SVNRepositoryFactory.create(translation.getUrl());
    }

    private void traverse(@NotNull SVNRepository repository) throws SVNException {
        // The empty path stands for the repository root and is reported first.
        pending.add("");
        while (!pending.isEmpty()) {
            context.checkCancelled();
            String path = pending.remove();
            for (PathHandler listener : listeners) {
                listener.accept(path);
            }
            // Paths at SKIP_DEPTH or deeper are reported but never listed, so nothing below them
            // is queued.
            if (isTooDeep(path)) {
                continue;
            }
            Collection<String> paths = listSubdirectories(repository, path);
            pending.addAll(paths);
        }
    }

    @NotNull
    private Collection<String> listSubdirectories(@NotNull SVNRepository repository, @NotNull String path) throws SVNException {
        long revision = SVNRevision.HEAD.getNumber();
        List<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
        // getDir fills entries with the children and returns the entry for the path itself; a
        // missing path or a non-directory yields no children.
        SVNDirEntry currentDir = repository.getDir(path, revision, false, entries);
        if (currentDir == null) {
            return Collections.emptyList();
        }
        if (currentDir.getKind() != SVNNodeKind.DIR) {
            return Collections.emptyList();
        }
        // From FILE_CHECK_DEPTH on, a directory holding at least one file is treated as a leaf. At
        // depth 4, a directory with a file and two subdirectories queues neither subdirectory,
        // while at depths below 4 subdirectories are always queued.
        if (isTooDeepWithFiles(path, entries)) {
            return Collections.emptyList();
        }
        List<String> paths = new ArrayList<String>(entries.size());
        for (SVNDirEntry entry : entries) {
            // Only directories are queued, so files are never reported to listeners.
            if (entry.getKind() == SVNNodeKind.DIR) {
                paths.add(PathUtil.append(path, entry.getName()));
            }
        }
        return paths;
    }
    
    private boolean isTooDeep(@NotNull String path) {
        return PathUtil.getDepth(path) >= SKIP_DEPTH;
    }

    private boolean isTooDeepWithFiles(@NotNull String path, @NotNull List<SVNDirEntry> entries) {
        return PathUtil.getDepth(path) >= FILE_CHECK_DEPTH && containsFile(entries);
    }

    private boolean containsFile(@NotNull List<SVNDirEntry> entries) {
        for (SVNDirEntry entry : entries) {
            if (entry.getKind() == SVNNodeKind.FILE) {
                return true;
            }
        }
        return false;
    }

    private void notifyFinished() {
        for (PathHandler listener : listeners) {
            listener.finish();
        }
    }
}
