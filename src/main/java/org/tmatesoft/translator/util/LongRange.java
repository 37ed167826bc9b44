package org.tmatesoft.translator.util;

/**
 * A range of revisions that grows one revision at a time: isAdjacent tests whether a revision
 * directly follows the current end, and extend then takes it in.
 */
public class LongRange {

    long end;
    long start;

    public LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * A single-revision range sets both fields to the same revision.
     */
    LongRange(long revision) {
        this(revision, revision);
    }

    final boolean isAdjacent(long revision) {
        // Only end + 1 counts, so a repeated revision or a gap is not adjacent.
        return (revision == end + 1);
    }

    final void extend() {
        end++;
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
        return end;
    }

    public long getStart() {
        return start;
    }

    @Override
    public int hashCode() {
        int result = (int) (end ^ (end >>> 32));
        result = 31 * result + (int) (start ^ (start >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return '[' + String.valueOf(start) + ", " + String.valueOf(end) + ']';
    }
}
