// Stands in for the SVN library's interface ISVNEditor.
package org.tmatesoft.svn.core.io;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Receives a tree change as a depth-first walk: open or add directories and files, change their
 * properties and text, delete entries, close what was opened, and finally close or abort the edit.
 * Paths are relative to the session location; copy sources starting with '/' are relative to the
 * repository root.
 */
public interface ISVNEditor {

    void targetRevision(long revision) throws SVNException;

    void openRoot(long revision) throws SVNException;

    void deleteEntry(String path, long revision) throws SVNException;

    void absentDir(String path) throws SVNException;

    void absentFile(String path) throws SVNException;

    void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException;

    void openDir(String path, long revision) throws SVNException;

    void changeDirProperty(String name, SVNPropertyValue value) throws SVNException;

    void closeDir() throws SVNException;

    void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException;

    void openFile(String path, long revision) throws SVNException;

    void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException;

    void closeFile(String path, String textChecksum) throws SVNException;

    void applyTextDelta(String path, String baseChecksum) throws SVNException;

    OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException;

    void textDeltaEnd(String path) throws SVNException;

    SVNCommitInfo closeEdit() throws SVNException;

    void abortEdit() throws SVNException;
}
