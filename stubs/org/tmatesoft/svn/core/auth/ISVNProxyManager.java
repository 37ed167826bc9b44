// Stands in for the SVN library's interface ISVNProxyManager.
package org.tmatesoft.svn.core.auth;

/**
 * HTTP proxy settings for a URL; the command-line tools read them from their configuration
 * directory, so no member is needed here.
 */
public interface ISVNProxyManager {
}
