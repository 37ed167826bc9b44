// Stands in for the SVN library's class SVNLogClient.
package org.tmatesoft.svn.core.wc;

/**
 * Settings of history queries; logs are run through SVNRepository.log.
 */
public class SVNLogClient {

    private boolean ignoreExternals;

    public void setIgnoreExternals(boolean ignore) {
        this.ignoreExternals = ignore;
    }

    public boolean isIgnoreExternals() {
        return ignoreExternals;
    }
}
