/*
 * Keeps an ordered list of LongRange intervals that are appended one at a time and never sorted or
 * merged. addValue grows the set from a stream of values, extending the last range when
 * LongRange.isAdjacent accepts the value and otherwise starting a new one. getGapsAfter walks
 * consecutive ranges to report the stretches between them. -1 serves as the empty marker and as
 * "no lower bound".
 */
package org.tmatesoft.translator.util;

import java.util.ArrayList;
import java.util.List;

public class RangeSet {

    /**
     * Insertion order is the set's order, and getGapsAfter assumes it ascends. getRanges returns
     * this live list, so changes made by callers alter the set.
     */
    private final List ranges = new ArrayList();

    public RangeSet addRange(long start, long end) {
        return addRange(new LongRange(start, end));
    }

    public RangeSet addRange(LongRange range) {
        ranges.add(range);
        return this;
    }

    /**
     * A value equal to the current last end is ignored. Any other value either extends the last
     * range or starts a new one-value range.
     */
    public void addValue(long next) {
        if (isEmpty()) {
            addRange(new LongRange(next));
        } else if (next != getLastEnd()) {
            if (!getLastRange().isAdjacent(next)) {
                addRange(new LongRange(next));
            } else {
                getLastRange().extend();
            }
        }
    }

    public boolean isEmpty() {
        return ranges.size() == 0;
    }

    public List getRanges() {
        return ranges;
    }

    /**
     * Returns -1 when the set is empty, as getLastEnd does.
     */
    public long getFirstStart() {
        if (isEmpty()) {
            return -1;
        }

        return getFirstRange().start;
    }

    public long getLastEnd() {
        if (isEmpty()) {
            return -1;
        }

        return getLastRange().end;
    }

    public RangeSet getGaps() {
        return getGapsAfter(-1);
    }

    /**
     * after == -1 means no lower bound: no leading gap is added, and fewer than two ranges give no
     * gaps. Otherwise a leading gap starting at after + 1 is added when the first range starts
     * later; for example, after 0 with ranges [5-6] and [9-12] gives [1-4] and [7-8]. Touching or
     * overlapping neighbours produce no gap. An empty set with any other after throws
     * IllegalArgumentException.
     */
    public RangeSet getGapsAfter(long after) {
        RangeSet result = new RangeSet();
        if (after == -1 && ranges.size() <= 1) {
            return result;
        } else if (ranges.size() == 0) {
            throw new IllegalArgumentException("Cannot detect gaps between " + after + " and empty gap");
        }

        long lastEnd = ((LongRange) ranges.get(0)).end;
        if (after != -1 && after + 1 < ((LongRange) ranges.get(0)).start) {
            LongRange leadingGap = new LongRange(after + 1, ((LongRange) ranges.get(0)).start - 1);
            result.addRange(leadingGap);
        }
        for (int i = 1; i < ranges.size(); ++i) {
            LongRange cur = (LongRange) ranges.get(i);
            if (lastEnd + 1 < cur.start) {
                LongRange gap = new LongRange(lastEnd + 1, cur.start - 1);
                result.addRange(gap);
            }
            lastEnd = cur.end;
        }
        return result;
    }

    /**
     * Equal when both hold equal ranges in the same order, consistent with hashCode, which hashes
     * the same list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RangeSet sequence = (RangeSet) o;

        if (ranges.size() != sequence.ranges.size()) {
            return false;
        }
        for (int i = 0; i < ranges.size(); ++i) {
            if (!ranges.get(i).equals(((RangeSet) o).ranges.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {

        return ranges.hashCode();
    }

    @Override
    public String toString() {
        return '{' + ranges.toString() + '}';
    }

    private LongRange getFirstRange() {
        return (LongRange) ranges.get(0);
    }

    private LongRange getLastRange() {
        return (LongRange) ranges.get(ranges.size() - 1);
    }

}
