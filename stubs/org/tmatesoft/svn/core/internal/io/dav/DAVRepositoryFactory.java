// Stands in for the SVN library's class DAVRepositoryFactory.
package org.tmatesoft.svn.core.internal.io.dav;

/**
 * Enables http:// and https:// URLs. The command-line tools handle every protocol, so sessions for
 * them can be opened with or without this call.
 */
public final class DAVRepositoryFactory {

    private DAVRepositoryFactory() {
    }

    public static void setup() {
    }
}
