package org.tmatesoft.translator.history;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

/**
 * Turns log entries, received newest first, into a chain of commits where each entry's commit has
 * the previous (newer) entry's commit as parent. The tip of the chain is thus the oldest entry, and
 * following first parents from it goes forward in time.
 */
class HistoryCollector implements ISVNLogEntryHandler {

    @NotNull
    private final HistoryFetcher fetcher;
    private final long headRevision;
    private final long lastRevision;
    private ObjectId latestCommit;
    private ObjectId lastKnown;
    private long count;

    /**
     * Entries are expected from headRevision down to lastRevision.
     */
    HistoryCollector(@NotNull HistoryFetcher fetcher, long headRevision, long lastRevision) {
        this.fetcher = fetcher;
        this.headRevision = headRevision;
        this.lastRevision = lastRevision;
    }

    public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
        fetcher.checkCancelled();
        try {
            latestCommit = HistoryCodec.writeEntry(logEntry, latestCommit, fetcher.inserter());
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e.getMessage()), e);
        }
        if (logEntry.getRevision() == headRevision) {
            lastKnown = latestCommit;
        }
        count++;
        fetcher.historyEntryFetched(fetcher, logEntry.getRevision(), headRevision - logEntry.getRevision() + 1,
                headRevision - lastRevision + 1);
    }

    /**
     * The commit of the oldest entry received, or null when none was.
     */
    @Nullable
    public ObjectId getLatestCommit() {
        return latestCommit;
    }

    /**
     * The number of entries received.
     */
    public long getBaseRevision() {
        return count;
    }

    /**
     * A commit that holds the head revision: the head entry's own commit, or an empty entry when
     * the head revision did not touch the location.
     */
    @Nullable
    public ObjectId getLastKnown() throws IOException {
        if (lastKnown == null && headRevision >= 0) {
            SVNLogEntry empty = new SVNLogEntry(new HashMap<String, SVNLogEntryPath>(), headRevision, "", new Date(0), "");
            lastKnown = HistoryCodec.writeEntry(empty, null, fetcher.inserter());
        }
        return lastKnown;
    }
}
