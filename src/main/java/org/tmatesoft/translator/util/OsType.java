/*
 * Lists the operating systems the platform code distinguishes, each with a short lowercase display
 * name.
 */
package org.tmatesoft.translator.util;

public enum OsType {

    WINDOWS     ("win32"),
    LINUX       ("linux"),
    OSX         ("osx"),
    CYGWIN      ("cygwin"),
    ;

    private String displayName;

    OsType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
