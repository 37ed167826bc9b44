// Stands in for the SVN library's class SVNErrorManager.
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Logs an error message and throws it as the matching {@link SVNException}.
 */
public final class SVNErrorManager {

    private SVNErrorManager() {
    }

    public static void error(SVNErrorMessage message, SVNLogType logType) throws SVNException {
        error(message, message.getCause(), logType);
    }

    /** Always throws: SVNCancelException, SVNAuthenticationException or SVNException by code. */
    public static void error(SVNErrorMessage message, Throwable cause, SVNLogType logType) throws SVNException {
        SVNDebugLog.getDefaultLog().logFine(logType, message.getFullMessage());
        if (message.getErrorCode() == SVNErrorCode.CANCELLED) {
            throw new SVNCancelException(message);
        } else if (message.getErrorCode().isAuthentication()) {
            throw new SVNAuthenticationException(message);
        }
        throw new SVNException(message, cause);
    }
}
