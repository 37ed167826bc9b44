/*
 * Holds a repository path as an array of segments with no leading slash, and rebuilds the
 * slash-separated string on demand. withSegment, concat, resolve, suffix and subPath each return a
 * new instance with its own array. Equality compares segments, ordering applies the Subversion
 * path comparator to the string form, and a segment that is exactly "*" marks a wildcard.
 */
package org.tmatesoft.translator.core.layout;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * Represents a path in a remote repository.
 */
public class RepoPath implements Comparable {
    /**
     * Has zero segments; toString turns it back into "/".
     */
    public static final RepoPath ROOT = new RepoPath("/");
    private final String[] segments;

    /**
     * The path must start with '/', because the first split element is discarded. For example,
     * "/trunk/src" splits to ["", "trunk", "src"] and keeps [trunk, src], while "/" splits to an
     * empty array and gives zero segments. split drops trailing empty strings, so "/a/" gives the
     * same segments as "/a".
     */
    public RepoPath(String path) {
        String[] segments = path.split("/");
        this.segments = new String[Math.max(0, segments.length - 1)];
        if (this.segments.length > 0)
            System.arraycopy(segments, 1, this.segments, 0, this.segments.length);
    }

    /**
     * Stores the array as given without copying it, so a later change to that array changes this
     * path.
     */
    public RepoPath(String[] segments) {
        this.segments = segments;
    }

    public boolean hasWildcard() {
        return indexOfWildcard() >= 0;
    }

    /**
     * Returns null for an index outside the range instead of throwing.
     */
    public String getSegment(int i) {
        if (i < 0 || i >= getSegmentCount()) return null;
        return segments[i];
    }

    public int getSegmentCount() {
        return segments.length;
    }

    /**
     * Makes the copy by reparsing toString, so the returned path owns its own array. An index at
     * or past the end returns null.
     */
    public RepoPath withSegment(int i, String segment) {
        if (i >= getSegmentCount()) return null;
        RepoPath copy = new RepoPath(toString());
        copy.segments[i] = segment;
        return copy;
    }

    public boolean isAncestorOf(RepoPath child) {
        return child.isDescendantOf(this);
    }

    /**
     * The test is strict: a path is not its own descendant. For example, /a/b descends from /a and
     * from ROOT, but /ab does not descend from /a, because whole segments are compared.
     */
    public boolean isDescendantOf(RepoPath parent) {
        if (parent.getSegmentCount() >= getSegmentCount()) return false;
        for (int i = 0; i < parent.getSegmentCount(); i++) {
            if (!parent.getSegment(i).equals(getSegment(i))) return false;
        }
        return true;
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        RepoPath rp = (RepoPath) o;
        return Arrays.deepEquals(segments, rp.segments);
    }

    /**
     * Derived from toString, which is identical for equal segment arrays, so it stays consistent
     * with equals.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('/');
        for (int i = 0; i < segments.length; i++) {
            sb.append(segments[i]);
            if (i + 1 < segments.length) {
                sb.append('/');
            }
        }
        return sb.toString();
    }

    /**
     * Any path compares greater than null.
     */
    public int compareWith(RepoPath rp) {
        if (rp == null) return 1;
        return SVNPathUtil.PATH_COMPARATOR.compare(toString(), rp.toString());
    }

    public boolean matchesSegment(Pattern pattern) {
        return matchesSegmentFrom(0, pattern);
    }

    /**
     * True at the first segment, from index from onward, that matches the whole pattern; matches()
     * requires a full match, not a substring.
     */
    public boolean matchesSegmentFrom(int from, Pattern pattern) {
        for (int i = from; i < getSegmentCount(); i++) {
            if (pattern.matcher(getSegment(i)).matches()) return true;
        }
        return false;
    }

    /**
     * Joins the string forms; for example, /a and /b/c give /a/b/c. An empty side is skipped so
     * that no "//" appears.
     */
    public RepoPath concat(RepoPath rp) {
        if (getSegmentCount() == 0) {
            return new RepoPath(rp.toString());
        } else if (rp.getSegmentCount() == 0) {
            return new RepoPath(toString());
        } else {
            return new RepoPath(toString() + rp.toString());
        }
    }

    public int indexOfWildcard() {
        for (int i = 0; i < getSegmentCount(); i++) {
            if ("*".equals(getSegment(i))) return i;
        }
        return -1;
    }

    /**
     * Adds a missing leading slash so the constructor doesn't drop the first segment; for example,
     * /a resolving "b/c" gives /a/b/c.
     */
    public RepoPath resolve(String relativePath) {
        if (!relativePath.startsWith("/")) {
            return concat(new RepoPath("/" + relativePath));
        } else {
            return concat(new RepoPath(relativePath));
        }
    }

    /**
     * For example, suffix(1) of /a/b/c gives /b/c. An i larger than the segment count gives a
     * negative array size and throws.
     */
    public RepoPath suffix(int i) {
        String[] suffix = new String[getSegmentCount() - i];
        System.arraycopy(segments, i, suffix, 0, suffix.length);
        return new RepoPath(suffix);
    }

    /**
     * Covers the half-open range [i, j); for example, subPath(1, 3) of /a/b/c/d gives /b/c.
     */
    public RepoPath subPath(int i, int j) {
        String[] subPath = new String[j - i];
        System.arraycopy(segments, i, subPath, 0, subPath.length);
        return new RepoPath(subPath);
    }

    /**
     * An argument that isn't a RepoPath throws ClassCastException; a null argument falls through
     * to compareWith and returns 1.
     */
    public int compareTo(Object o) {
        RepoPath rp = (RepoPath) o;
        return compareWith(rp);
    }
}
