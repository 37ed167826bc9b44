// Stands in for the SVN library's interface ISVNLogEntryHandler.
package org.tmatesoft.svn.core;

/**
 * Receives the entries of a history log one by one.
 */
public interface ISVNLogEntryHandler {

    void handleLogEntry(SVNLogEntry logEntry) throws SVNException;
}
