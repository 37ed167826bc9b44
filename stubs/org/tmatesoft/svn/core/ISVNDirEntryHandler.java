// Stands in for the SVN library's interface ISVNDirEntryHandler.
package org.tmatesoft.svn.core;

/**
 * Receives the entries of a directory listing one by one.
 */
public interface ISVNDirEntryHandler {

    void handleDirEntry(SVNDirEntry dirEntry) throws SVNException;
}
