// Stands in for the SVN library's interface ISVNTunnelProvider.
package org.tmatesoft.svn.core.io;

/**
 * Supplies tunnels for svn+xxx:// URLs; the command-line tools set tunnels up from their
 * configuration directory, so no member is needed here.
 */
public interface ISVNTunnelProvider {
}
