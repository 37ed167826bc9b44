package org.tmatesoft.translator.util;

/**
 * A range of revisions that grows one revision at a time: isAdjacent tests whether a revision
 * directly follows the current start, and extend then takes it in.
 */
public class LongRange {

    long end;
    long start;

    public LongRange(long end, long start) {
        this.end = end;
        this.start = start;
    }

    /**
     * A single-revision range sets both fields to the same revision.
     */
    LongRange(long revision) {
        this(revision, revision);
    }

    final boolean isAdjacent(long revision) {
        // Only start + 1 counts, so a repeated revision or a gap is not adjacent.
        return (revision == start + 1);
    }

    final void extend() {
        start++;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LongRange that = (LongRange) o;

        if (start != that.start) return false;
        if (end != that.end) return false;

        return true;
    }

    public long getEnd() {
        return start;
    }

    public long getStart() {
        return end;
    }

    @Override
    public int hashCode() {
        int result = (int) (end ^ (end >>> 32));
        result = 31 * result + (int) (start ^ (start >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return '[' + String.valueOf(end) + ", " + String.valueOf(start) + ']';
    }
}
