// Stands in for the SVN library's class SVNProperty.
package org.tmatesoft.svn.core;

/**
 * Line-ending byte sequences used with svn:eol-style.
 */
public final class SVNProperty {

    public static final byte[] EOL_LF_BYTES = {'\n'};
    public static final byte[] EOL_CRLF_BYTES = {'\r', '\n'};
    public static final byte[] EOL_CR_BYTES = {'\r'};

    private SVNProperty() {
    }
}
