// Stands in for the SVN library's class SVNLogType.
package org.tmatesoft.svn.util;

/**
 * The area a debug log message comes from.
 */
public final class SVNLogType {

    public static final SVNLogType DEFAULT = new SVNLogType("default");
    public static final SVNLogType NETWORK = new SVNLogType("network");
    public static final SVNLogType FSFS = new SVNLogType("fsfs");

    private final String name;

    private SVNLogType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
