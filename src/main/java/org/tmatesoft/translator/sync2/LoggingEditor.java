/*
 * Wraps an SVNKit ISVNEditor so that each editor call is first logged at info level with its
 * arguments and then forwarded unchanged to the wrapped editor. The wrapped editor may be null,
 * and then calls are only logged: void methods do nothing more, and textDeltaChunk and closeEdit
 * return null. Return values and exceptions from the wrapped editor pass straight through, since
 * nothing is caught. The wrapper can therefore sit in an editor chain without changing behaviour
 * beyond the log output.
 */
package org.tmatesoft.translator.sync2;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.log.AppLogger;

public class LoggingEditor implements ISVNEditor {
    /**
     * May be null; every method checks it before forwarding.
     */
    private ISVNEditor delegate;

    public LoggingEditor(ISVNEditor delegate) {
        this.delegate = delegate;
    }
    
    public void applyTextDelta(String path, String baseChecksum)
            throws SVNException {
        // Logging happens before forwarding, so a call that then throws is still recorded.
        AppLogger.getLogger().info("applyTextDelta(%s, %s)", path, baseChecksum);
        if (delegate != null) {
            delegate.applyTextDelta(path, baseChecksum);
        }
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow)
            throws SVNException {
        // Only the path is logged here; the diff window's contents are not.
        AppLogger.getLogger().info("textDeltaChunk(%s)", path);
        if (delegate != null) {
            // The returned stream belongs to the wrapped editor, so delta data written to it goes
            // there directly and is not logged.
            return delegate.textDeltaChunk(path, diffWindow);
        }
        // Without a delegate the caller gets null instead of a stream and has nowhere to write the
        // delta.
        return null;
    }

    public void textDeltaEnd(String path) throws SVNException {
        AppLogger.getLogger().info("textDeltaEnd(%s)", path);
        if (delegate != null) {
            delegate.textDeltaEnd(path);
        }
    }

    public void targetRevision(long revision) throws SVNException {
        AppLogger.getLogger().info("targetRevision(%s)", revision);
        if (delegate != null) {
            delegate.targetRevision(revision);
        }
    }

    public void openRoot(long revision) throws SVNException {
        AppLogger.getLogger().info("openRoot(%s)", revision);
        if (delegate != null) {
            delegate.openRoot(revision);
        }
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        AppLogger.getLogger().info("deleteEntry(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.deleteEntry(path, revision);
        }
    }

    public void absentDir(String path) throws SVNException {
        AppLogger.getLogger().info("absentDir(%s)", path);
        if (delegate != null) {
            delegate.absentDir(path);
        }
    }

    public void absentFile(String path) throws SVNException {
        AppLogger.getLogger().info("absentFile(%s)", path);
        if (delegate != null) {
            delegate.absentFile(path);
        }
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision)
            throws SVNException {
        AppLogger.getLogger().info("addDir(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null) {
            delegate.addDir(path, copyFromPath, copyFromRevision);
        }
    }

    public void openDir(String path, long revision) throws SVNException {
        AppLogger.getLogger().info("openDir(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openDir(path, revision);
        }
    }

    public void changeDirProperty(String name, SVNPropertyValue value)
            throws SVNException {
        AppLogger.getLogger().info("changeDirProperty(%s, %s)", name, value);
        if (delegate != null) {
            delegate.changeDirProperty(name, value);
        }
    }

    public void closeDir() throws SVNException {
        // Neither closeDir nor closeFile's sibling closeDir names a path, so the log shows which
        // directory closes only through the order of the preceding openDir and addDir lines.
        AppLogger.getLogger().info("closeDir()");
        if (delegate != null) {
            delegate.closeDir();
        }
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision)
            throws SVNException {
        AppLogger.getLogger().info("addFile(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null) {
            delegate.addFile(path, copyFromPath, copyFromRevision);
        }
    }

    public void openFile(String path, long revision) throws SVNException {
        AppLogger.getLogger().info("openFile(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openFile(path, revision);
        }
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value)
            throws SVNException {
        AppLogger.getLogger().info("changeFileProperty(%s, %s, %s)", path, name, value);
        if (delegate != null) {
            delegate.changeFileProperty(path, name, value);
        }
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        AppLogger.getLogger().info("closeFile(%s, %s)", path, textChecksum);
        if (delegate != null) {
            delegate.closeFile(path, textChecksum);
        }
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        AppLogger.getLogger().info("closeEdit");
        if (delegate != null) {
            // The wrapped editor's commit info is returned as is; with no delegate the result is
            // null.
            return delegate.closeEdit();
        }
        return null;
    }

    public void abortEdit() throws SVNException {
        AppLogger.getLogger().info("abortEdit()");
        if (delegate != null) {
            // Forwarded like any other call; this wrapper keeps no state of its own to roll back.
            delegate.abortEdit();
        }
    }

}
