/*
 * Wraps a log entry handler so it only sees Subversion log entries that touch at least one
 * location of the given LogQuery.
 */
package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.util.TranslatorException;

class LogEntryFilter implements ISVNLogEntryHandler {
    private final ISVNLogEntryHandler handler;
    final LogQuery query;

    public LogEntryFilter(LogQuery query, @NotNull ISVNLogEntryHandler handler) {
        this.query = query;
        this.handler = handler;
    }

    /**
     * Null entries and entries with no matching branch are dropped. matchingBranches throws
     * TranslatorException, which this callback cannot declare, so SVNErrorManager.error turns it
     * into an SVNException.
     */
    public void handleLogEntry(SVNLogEntry entry) throws SVNException {
        if (entry == null) {
            return;
        }
        try {
            if (query.matchingBranches(entry).isEmpty()) {
                return;
            }
            handler.handleLogEntry(entry);
        } catch (TranslatorException e) {
            SVNErrorMessage error = SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e);
            SVNErrorManager.error(error, e, SVNLogType.FSFS);
        }
    }
}
