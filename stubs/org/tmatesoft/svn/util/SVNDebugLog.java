// Stands in for the SVN library's class SVNDebugLog.
package org.tmatesoft.svn.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the process-wide debug log; it discards everything until one is set.
 */
public final class SVNDebugLog {

    private static volatile ISVNDebugLog defaultLog;

    private SVNDebugLog() {
    }

    public static void setDefaultLog(ISVNDebugLog log) {
        defaultLog = log;
    }

    @NotNull
    public static ISVNDebugLog getDefaultLog() {
        ISVNDebugLog log = defaultLog;
        if (log == null) {
            log = new SVNDebugLogAdapter() {
            };
            defaultLog = log;
        }
        return log;
    }
}
