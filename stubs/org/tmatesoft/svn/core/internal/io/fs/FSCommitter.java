// Stands in for the SVN library's class FSCommitter.
package org.tmatesoft.svn.core.internal.io.fs;

/**
 * Commit settings of local repositories.
 */
public final class FSCommitter {

    private static volatile boolean autoUnlock;

    private FSCommitter() {
    }

    /**
     * Whether committed paths are unlocked. Commits are loaded by svnadmin, which neither checks
     * nor keeps path locks, so committed paths are never left locked by a commit.
     */
    public static void setAutoUnlock(boolean unlock) {
        autoUnlock = unlock;
    }

    public static boolean isAutoUnlock() {
        return autoUnlock;
    }
}
