// Stands in for the SVN library's class SVNRevisionProperty.
package org.tmatesoft.svn.core;

/**
 * Names of the standard revision properties.
 */
public final class SVNRevisionProperty {

    public static final String AUTHOR = "svn:author";
    public static final String LOG = "svn:log";
    public static final String DATE = "svn:date";

    private SVNRevisionProperty() {
    }
}
