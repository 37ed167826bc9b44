/*
 * Immutable triple of path, branch and revision. Ordering looks only at the path, through
 * SVNPathUtil.PATH_COMPARATOR, while equality and hashing use all three fields, so entries that
 * differ only in branch or revision compare as 0 yet are unequal.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class PathRevision implements Comparable {

    private final String path;
    private final String branch;
    private final long revision;

    public PathRevision(String path, String branch, long revision) {
        this.path = path;
        this.branch = branch;
        this.revision = revision;
    }

    public String getPath() {
        return path;
    }

    public String getBranch() {
        return branch;
    }

    public long getRevision() {
        return revision;
    }

    /**
     * A null argument sorts before any instance.
     */
    public int compareWith(PathRevision other) {
        if (other == null) {
            return 1;
        }
        return SVNPathUtil.PATH_COMPARATOR.compare(getPath(), other.getPath());
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(path);
        // Without a branch the revision is omitted, e.g. "trunk/a" versus "trunk/a br:5".
        if (branch != null) {
            result.append(' ');
            result.append(branch);
            result.append(':');
            result.append(revision);
        }
        return result.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((branch == null) ? 0 : branch.hashCode());
        // The long revision is folded into an int by XOR of its high and low 32 bits.
        result = prime * result + (int) (revision ^ (revision >>> 32));
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because getClass is compared, a subclass instance is never equal to a plain
        // PathRevision.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PathRevision other = (PathRevision) obj;
        if (branch == null) {
            if (other.branch != null) {
                return false;
            }
        } else if (!branch.equals(other.branch)) {
            return false;
        }
        if (revision != other.revision) {
            return false;
        }
        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }
        return true;
    }

    /**
     * An argument that is not a PathRevision fails the cast with ClassCastException.
     */
    public int compareTo(Object other) {
        return compareWith((PathRevision) other);
    }

}
