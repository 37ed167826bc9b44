package org.tmatesoft.translator.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The gaps between translated revision ranges decide which SVN revisions a fetch still has to translate.
 */
public class RangeSetTest {

    @Test
    public void consecutiveValuesMergeAndGapsLieBetweenRanges() {
        RangeSet set = new RangeSet();
        for (long value : new long[] {1, 2, 3, 3, 6, 7, 8}) {
            set.addValue(value);
        }
        assertEquals(new RangeSet().addRange(1, 3).addRange(6, 8), set);
        assertEquals(new RangeSet().addRange(4, 5), set.getGaps());
        assertEquals(new RangeSet().addRange(1, 2), new RangeSet().addRange(3, 4).getGapsAfter(0));
    }
}
