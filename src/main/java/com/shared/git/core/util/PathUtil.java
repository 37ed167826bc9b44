package com.shared.git.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Paths inside a repository, written with '/': SVN paths, Git tree paths and ref names.
 */
public class PathUtil {

    private PathUtil() {
    }

    /**
     * Drops doubled and trailing '/' characters; a leading '/' stays.
     */
    @NotNull
    public static String canonicalize(@NotNull String path) {
        StringBuilder result = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (ch == '/' && result.length() > 0 && result.charAt(result.length() - 1) == '/') {
                continue;
            }
            result.append(ch);
        }
        if (result.length() > 1 && result.charAt(result.length() - 1) == '/') {
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * True when path lies under ancestor ("" is the ancestor of every path). A path equal to the
     * ancestor counts only when not {@code strict}.
     */
    public static boolean isUnder(@NotNull String path, @NotNull String ancestor, boolean strict) {
        if (path.equals(ancestor)) {
            return !strict;
        }
        if (ancestor.length() == 0) {
            return !path.startsWith("/");
        }
        if (ancestor.equals("/")) {
            return path.startsWith("/");
        }
        return path.startsWith(ancestor) && path.charAt(ancestor.length()) == '/';
    }

    /**
     * The part of path below ancestor, "" for the ancestor itself. The path must lie under it.
     */
    @NotNull
    public static String getRelativePath(@NotNull String ancestor, @NotNull String path) {
        if (path.equals(ancestor)) {
            return "";
        }
        if (ancestor.length() == 0) {
            return path;
        }
        String rest = path.substring(ancestor.length());
        return rest.startsWith("/") ? rest.substring(1) : rest;
    }

    /**
     * The path without its last segment: "a/b" for "a/b/c", "" for "a", "/" for "/a".
     */
    @NotNull
    public static String getParent(@NotNull String path) {
        int index = path.lastIndexOf('/');
        if (index < 0) {
            return "";
        }
        return index == 0 ? "/" : path.substring(0, index);
    }

    /**
     * The last segment of the path.
     */
    @NotNull
    public static String getName(@NotNull String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Joins a path and a name below it; an empty path gives the name alone.
     */
    @NotNull
    public static String append(@NotNull String path, @NotNull String name) {
        if (path.length() == 0) {
            return name;
        }
        if (name.length() == 0) {
            return path;
        }
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    /**
     * The number of segments: 0 for "" and "/", 2 for "a/b".
     */
    public static int getDepth(@NotNull String path) {
        int depth = 0;
        for (String segment : getSegments(path)) {
            if (segment.length() > 0) {
                depth++;
            }
        }
        return depth;
    }

    /**
     * The segments between '/' characters; doubled '/' characters give empty segments, a leading
     * or trailing one does not.
     */
    @NotNull
    public static Iterable<String> getSegments(@NotNull String path) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.length() == 0) {
            return new ArrayList<String>();
        }
        List<String> segments = new ArrayList<String>(Arrays.asList(trimmed.split("/", -1)));
        return segments;
    }

    public static boolean segmentEquals(@NotNull Object segment, @NotNull Object other) {
        return segment.equals(other);
    }

    /**
     * The path without a leading '/'.
     */
    @NotNull
    public static String toRelative(@NotNull String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * The short form of a ref name: "master" for "refs/heads/master", "v1" for "refs/tags/v1",
     * "origin/x" for "refs/remotes/origin/x", and the name without "refs/" for others.
     */
    @NotNull
    public static String shorten(@NotNull String refName) {
        String[] prefixes = {"refs/heads/", "refs/tags/", "refs/remotes/", "refs/"};
        for (String prefix : prefixes) {
            if (refName.startsWith(prefix)) {
                return refName.substring(prefix.length());
            }
        }
        return refName;
    }
}
