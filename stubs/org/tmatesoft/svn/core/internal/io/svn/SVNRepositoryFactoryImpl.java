// Stands in for the SVN library's class SVNRepositoryFactoryImpl.
package org.tmatesoft.svn.core.internal.io.svn;

/**
 * Enables svn:// and svn+ssh:// URLs. The command-line tools handle every protocol, so sessions
 * for them can be opened with or without this call.
 */
public final class SVNRepositoryFactoryImpl {

    private SVNRepositoryFactoryImpl() {
    }

    public static void setup() {
    }
}
