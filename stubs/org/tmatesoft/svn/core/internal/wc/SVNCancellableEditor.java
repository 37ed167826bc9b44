// Stands in for the SVN library's class SVNCancellableEditor.
package org.tmatesoft.svn.core.internal.wc;

import java.io.OutputStream;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Passes every call on to another editor after asking the canceller, and logs the calls.
 */
public class SVNCancellableEditor implements ISVNEditor {

    private final ISVNEditor delegate;
    private final ISVNCanceller canceller;
    private final ISVNDebugLog log;

    private SVNCancellableEditor(ISVNEditor delegate, ISVNCanceller canceller, ISVNDebugLog log) {
        this.delegate = delegate;
        this.canceller = canceller;
        this.log = log;
    }

    /** Returns the editor itself when there is no canceller. */
    public static ISVNEditor newInstance(ISVNEditor editor, ISVNCanceller canceller, ISVNDebugLog log) {
        return canceller == null ? editor : new SVNCancellableEditor(editor, canceller, log);
    }

    private void check(String call) throws SVNException {
        if (log != null) {
            log.logFinest(SVNLogType.DEFAULT, call);
        }
        canceller.checkCancelled();
    }

    public void targetRevision(long revision) throws SVNException {
        check("targetRevision " + revision);
        delegate.targetRevision(revision);
    }

    public void openRoot(long revision) throws SVNException {
        check("openRoot " + revision);
        delegate.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        check("deleteEntry " + path);
        delegate.deleteEntry(path, revision);
    }

    public void absentDir(String path) throws SVNException {
        check("absentDir " + path);
        delegate.absentDir(path);
    }

    public void absentFile(String path) throws SVNException {
        check("absentFile " + path);
        delegate.absentFile(path);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        check("addDir " + path);
        delegate.addDir(path, copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) throws SVNException {
        check("openDir " + path);
        delegate.openDir(path, revision);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        check("changeDirProperty " + name);
        delegate.changeDirProperty(name, value);
    }

    public void closeDir() throws SVNException {
        check("closeDir");
        delegate.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        check("addFile " + path);
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) throws SVNException {
        check("openFile " + path);
        delegate.openFile(path, revision);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        check("changeFileProperty " + path + " " + name);
        delegate.changeFileProperty(path, name, value);
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        check("closeFile " + path);
        delegate.closeFile(path, textChecksum);
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        check("applyTextDelta " + path);
        delegate.applyTextDelta(path, baseChecksum);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        check("textDeltaChunk " + path);
        return delegate.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(String path) throws SVNException {
        check("textDeltaEnd " + path);
        delegate.textDeltaEnd(path);
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        check("closeEdit");
        return delegate.closeEdit();
    }

    /** Aborting is never cancelled. */
    public void abortEdit() throws SVNException {
        delegate.abortEdit();
    }
}
