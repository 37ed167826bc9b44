// Stands in for the SVN library's class SVNClientManager.
package org.tmatesoft.svn.core.wc;

/**
 * Gives access to the client of each kind; only the log client is used.
 */
public class SVNClientManager {

    private final SVNLogClient logClient = new SVNLogClient();

    public static SVNClientManager newInstance() {
        return new SVNClientManager();
    }

    public SVNLogClient getLogClient() {
        return logClient;
    }
}
