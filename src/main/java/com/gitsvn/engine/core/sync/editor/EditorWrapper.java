/*
 * Adapts ISVNEditor calls onto an EditorChain: directory events go to its DirectoryEditor, file
 * events and text windows to its DeltaEditor, and file properties to its ChangeEditor. Calls that
 * open, add or delete a path first push that path onto the chain's path store, so the store
 * records paths in the order the edit visits them. Each editor is fetched from the chain on every
 * call, so a missing one shows up as IllegalStateException at its first use. A CoreException from
 * any editor is rethrown as an SVNException.
 */
package com.gitsvn.engine.core.sync.editor;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import java.io.OutputStream;

/**
 * An SVN editor over an editor chain: each call goes to the chain's editor for it, and the
 * chain's errors come back as SVN errors.
 */
public class EditorWrapper implements ISVNEditor {

    @NotNull
    private final EditorChain chain;

    public EditorWrapper(@NotNull EditorChain chain) {
        this.chain = chain;
    }

    /**
     * Ignored; the commits take their revision from the one set on the directory editor.
     */
    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
        // The edit's root is recorded as the empty path.
        chain.getPaths().push("");
        chain.getDirectoryEditor().openDir("");
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        chain.getPaths().push(path);
        try {
            chain.getDirectoryEditor().deleteEntry(path);
        } catch (CoreException e) {
            throw toSvn(e);
        }
    }

    /**
     * Absent entries change nothing and are not recorded.
     */
    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        chain.getPaths().push(path);
        try {
            chain.getDirectoryEditor().addDir(path, copyFromPath, copyFromRevision);
        } catch (CoreException e) {
            throw toSvn(e);
        }
    }

    public void openDir(String path, long revision) {
        chain.getPaths().push(path);
        chain.getDirectoryEditor().openDir(path);
    }

    /**
     * Directory properties are not passed on.
     */
    public void changeDirProperty(String name, SVNPropertyValue value) {
    }

    public void closeDir() {
        chain.getDirectoryEditor().closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        chain.getPaths().push(path);
        try {
            chain.getDeltaEditor().addFile(path, copyFromPath, copyFromRevision);
        } catch (CoreException e) {
            throw toSvn(e);
        }
    }

    public void openFile(String path, long revision) throws SVNException {
        chain.getPaths().push(path);
        try {
            chain.getDeltaEditor().openFile(path);
        } catch (CoreException e) {
            throw toSvn(e);
        }
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
        chain.getChangeEditor().changeFileProperty(path, propertyName, propertyValue);
    }

    /**
     * The text checksum is not checked, and no path is pushed, since the file's path went in when
     * it was added or opened.
     */
    public void closeFile(String path, String textChecksum) throws SVNException {
        try {
            chain.getDeltaEditor().closeFile(path);
        } catch (CoreException e) {
            throw toSvn(e);
        }
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        try {
            chain.getDeltaEditor().applyTextDelta(path);
        } catch (CoreException e) {
            throw toSvn(e);
        }
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        chain.getDeltaEditor().textDeltaChunk(path, diffWindow);
        // Returns no stream: the window's new data was already handed to the delta editor above.
        return null;
    }

    public void textDeltaEnd(String path) {
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        try {
            // Writes the revision's commits; with no revision set, the resulting CoreException
            // comes back as an SVN error.
            return chain.getDirectoryEditor().closeEdit();
        } catch (CoreException e) {
            throw toSvn(e);
        }
    }

    public void abortEdit() {
        chain.getDirectoryEditor().abortEdit();
    }

    @NotNull
    private static SVNException toSvn(@NotNull CoreException e) {
        // Uses IO_ERROR for every failure, keeping the message and the original exception as
        // cause.
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e.getMessage()), e);
    }
}
