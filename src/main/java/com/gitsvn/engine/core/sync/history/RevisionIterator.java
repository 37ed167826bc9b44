/*
 * Iterates the SVN log from start to end oldest first, fetching BATCH revisions per request in a
 * session opened and closed for that batch. Entries are queued only when no filter is set or one
 * of their changed paths matches it. Each queued entry is turned into a RevisionInfo with the base
 * path and repository URL. hasNext keeps reading batches until the queue has an entry or the range
 * is used up. SVN errors surface as SvnRemoteException, thrown unchecked.
 */
package com.gitsvn.engine.core.sync.history;

import com.bridge.core.lib.translation.PathMatcher;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.SearchOrder;
import com.bridge.core.lib.translation.SvnRemoteException;
import com.gitsvn.engine.core.sync.RevisionInfo;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.sync2.RevisionUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Walks the SVN log of a project oldest first, reading it in batches of {@link #BATCH}
 * revisions, and gives each revision that changes a path the filter matches.
 */
public class RevisionIterator implements Iterator<RevisionInfo> {

    /** Revisions read from the log at once. */
    static final long BATCH = 500;

    @NotNull
    private final RepositoryProvider provider;
    @Nullable
    private final PathMatcher filter;
    @NotNull
    private final SearchOrder searchOrder;
    private final boolean changedPaths;
    /**
     * Entries of the current batch that passed the filter, handed out first in first out.
     */
    @NotNull
    private final LinkedList<SVNLogEntry> pending = new LinkedList<SVNLogEntry>();
    private long next;
    private long end;
    @Nullable
    private String basePath;

    public RevisionIterator(@NotNull RepositoryProvider provider, long start, long end, @Nullable PathMatcher filter,
                            @NotNull SearchOrder searchOrder, boolean changedPaths) {
        this.provider = provider;
        // A negative start is clamped to revision 0.
        this.next = Math.max(start, 0);
        // A negative end stands for the latest revision, looked up at the first read.
        this.end = end;
        this.filter = filter;
        this.searchOrder = searchOrder;
        this.changedPaths = changedPaths;
    }

    /** This iterator itself. */
    @NotNull
    public RevisionIterator revisions() {
        return this;
    }

    @SneakyThrows
    public boolean hasNext() {
        // Loops because a whole batch can be filtered out: 500 revisions without a matching path
        // leave the queue empty, and the next batch is read.
        while (pending.isEmpty()) {
            if (!readBatch()) {
                return false;
            }
        }
        return true;
    }

    @SneakyThrows
    public RevisionInfo next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        SVNLogEntry entry = pending.removeFirst();
        return RevisionUtil.toRevisionInfo(entry, basePath, provider.getUrl(), basePath, searchOrder);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /** Reads the next batch of the log; false when the end was reached. */
    private boolean readBatch() throws Exception {
        SVNRepository svn = provider.openSession();
        try {
            if (basePath == null) {
                // The base path is asked for once and reused for all entries.
                basePath = provider.getBasePath();
            }
            if (end < 0) {
                end = svn.getLatestRevision();
            }
            if (next > end) {
                return false;
            }
            // With next 1 and end 1200 the batches are 1-500, 501-1000 and 1001-1200; next then
            // becomes 1201, above end, and reading stops.
            long last = Math.min(end, next + BATCH - 1);
            // Changed paths are fetched when asked for or when the filter needs them to decide.
            Collection entries = svn.log(new String[]{""}, null, next, last, changedPaths || filter != null, false);
            next = last + 1;
            for (Object item : entries) {
                SVNLogEntry entry = (SVNLogEntry) item;
                if (accepts(entry)) {
                    pending.add(entry);
                }
            }
            return true;
        } catch (SVNException e) {
            throw new SvnRemoteException(e.getMessage(), e);
        } finally {
            // The session is closed whether the batch succeeded or failed.
            svn.closeSession();
        }
    }

    private boolean accepts(@NotNull SVNLogEntry entry) {
        if (filter == null) {
            return true;
        }
        for (SVNLogEntryPath change : entry.getChangedPaths().values()) {
            if (filter.matches(change.getPath())) {
                return true;
            }
        }
        return false;
    }
}
