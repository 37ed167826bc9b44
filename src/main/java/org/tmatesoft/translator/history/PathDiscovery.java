package org.tmatesoft.translator.history;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads the log of a location, with changed paths and across copies, into a handler.
 */
class PathDiscovery {

    @NotNull
    private final BranchLocation location;
    @NotNull
    private final ISVNLogEntryHandler handler;
    @NotNull
    private final RepositoryConnectionFactory connector;

    PathDiscovery(@NotNull BranchLocation location, @NotNull ISVNLogEntryHandler handler, @NotNull RepositoryConnectionFactory connector) {
        this.location = location;
        this.handler = handler;
        this.connector = connector;
    }

    /**
     * Sends the revisions from startRevision to endRevision (either order) that touched the
     * location. The session is closed even when the log fails.
     */
    @SneakyThrows
    public void discover(long startRevision, long endRevision) {
        AppLogger.getLogger().info("Reading log of '%s' r%s:r%s", location, startRevision, endRevision);
        SVNRepository repository = connector.createRepository(location.getUrl());
        try {
            repository.log(new String[] {""}, startRevision, endRevision, true, false, 0, handler);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e, "Cannot read the history of '%s'", location);
        } finally {
            repository.closeSession();
        }
    }
}
