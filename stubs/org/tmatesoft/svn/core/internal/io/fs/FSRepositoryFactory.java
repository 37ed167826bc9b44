// Stands in for the SVN library's class FSRepositoryFactory.
package org.tmatesoft.svn.core.internal.io.fs;

/**
 * Enables file:// URLs. The command-line tools handle every protocol, so sessions for them can be
 * opened with or without this call.
 */
public final class FSRepositoryFactory {

    private FSRepositoryFactory() {
    }

    public static void setup() {
    }
}
