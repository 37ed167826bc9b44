// Stands in for the SVN library's class SVNDebugLogAdapter.
package org.tmatesoft.svn.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * A debug log that sends every level-named call to {@link #log(SVNLogType, String, Level)} or
 * {@link #log(SVNLogType, Throwable, Level)}; subclasses override what they need.
 */
public abstract class SVNDebugLogAdapter implements ISVNDebugLog {

    public void logError(SVNLogType logType, String message) {
        log(logType, message, Level.INFO);
    }

    public void logError(SVNLogType logType, Throwable th) {
        log(logType, th, Level.INFO);
    }

    public void logSevere(SVNLogType logType, String message) {
        log(logType, message, Level.SEVERE);
    }

    public void logSevere(SVNLogType logType, Throwable th) {
        log(logType, th, Level.SEVERE);
    }

    public void logFine(SVNLogType logType, Throwable th) {
        log(logType, th, Level.FINE);
    }

    public void logFine(SVNLogType logType, String message) {
        log(logType, message, Level.FINE);
    }

    public void logFiner(SVNLogType logType, Throwable th) {
        log(logType, th, Level.FINER);
    }

    public void logFiner(SVNLogType logType, String message) {
        log(logType, message, Level.FINER);
    }

    public void logFinest(SVNLogType logType, Throwable th) {
        log(logType, th, Level.FINEST);
    }

    public void logFinest(SVNLogType logType, String message) {
        log(logType, message, Level.FINEST);
    }

    public void log(SVNLogType logType, Throwable th, Level logLevel) {
    }

    public void log(SVNLogType logType, String message, Level logLevel) {
    }

    public void log(SVNLogType logType, String message, byte[] data) {
    }

    public InputStream createLogStream(SVNLogType logType, InputStream is) {
        return is;
    }

    public OutputStream createLogStream(SVNLogType logType, OutputStream os) {
        return os;
    }

    public OutputStream createInputLogStream() {
        return SVNFileUtil.DUMMY_OUT;
    }

    public OutputStream createOutputLogStream() {
        return SVNFileUtil.DUMMY_OUT;
    }

    public void flushStream(Object stream) {
    }
}
