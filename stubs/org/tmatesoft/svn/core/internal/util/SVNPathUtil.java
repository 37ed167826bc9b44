// Stands in for the SVN library's class SVNPathUtil.
package org.tmatesoft.svn.core.internal.util;

import java.util.Comparator;

/**
 * Helpers for '/'-separated repository paths.
 */
public final class SVNPathUtil {

    /**
     * Orders paths so that a directory's children come right after it: '/' sorts before every
     * other character, e.g. "a/b" before "a-b".
     */
    public static final Comparator<String> PATH_COMPARATOR = new Comparator<String>() {
        public int compare(String p1, String p2) {
            if (p1 == null || p2 == null) {
                return p1 == null ? (p2 == null ? 0 : -1) : 1;
            }
            int length = Math.min(p1.length(), p2.length());
            for (int i = 0; i < length; i++) {
                char c1 = p1.charAt(i);
                char c2 = p2.charAt(i);
                if (c1 != c2) {
                    return (c1 == '/' ? 0 : c1 + 1) - (c2 == '/' ? 0 : c2 + 1);
                }
            }
            return p1.length() - p2.length();
        }
    };

    private SVNPathUtil() {
    }

    /** True for strings of the form "scheme://...". */
    public static boolean isURL(String path) {
        return path != null && path.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    }

    /** The last segment: "a/b/c" gives "c", "c" gives "c". */
    public static String tail(String path) {
        if (path == null) {
            return "";
        }
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** All but the last segment: "a/b/c" gives "a/b", "/c" gives "/", "c" gives "". */
    public static String removeTail(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return "";
        }
        return slash == 0 ? "/" : path.substring(0, slash);
    }

    /** Joins two path parts with one '/'. */
    public static String append(String parent, String child) {
        if (parent == null || parent.length() == 0) {
            return child == null ? "" : child;
        }
        if (child == null || child.length() == 0) {
            return parent;
        }
        return (parent.endsWith("/") ? parent : parent + "/") + (child.startsWith("/") ? child.substring(1) : child);
    }

    /** True when path equals ancestor or lies below it; "" is the ancestor of every relative path. */
    public static boolean isAncestor(String ancestor, String path) {
        if (ancestor == null || path == null) {
            return false;
        }
        if (ancestor.length() == 0) {
            return !path.startsWith("/");
        }
        if (path.equals(ancestor)) {
            return true;
        }
        return path.startsWith(ancestor.endsWith("/") ? ancestor : ancestor + "/");
    }
}
