/*
 * Orders layout records so that records whose source path changed at a later revision come first.
 */
package org.tmatesoft.translator.core.layout;

import java.util.Comparator;

import org.tmatesoft.translator.util.TranslatorException;

class RecordRankComparator implements Comparator {
    final LayoutBuilder layout;

    RecordRankComparator(LayoutBuilder layout) {
        this.layout = layout;
    }

    public int compare(final Object o1, final Object o2) {
        return compare2((LayoutRecord) o1, (LayoutRecord) o2);
    }

    /**
     * Nulls sort first. A negative rank means not yet computed, so each rank is fetched at most
     * once and then cached on the record. If the lookup fails, the old rank is kept.
     */
    public int compare2(final LayoutRecord rec1, final LayoutRecord rec2) {
        if (rec1 == null)
            return -1;
        if (rec2 == null)
            return 1;
        if (rec1 == rec2)
            return 0;
        try {
            rec1.rank = (rec1.rank < 0) ? rankOf(rec1) : rec1.rank;
            rec2.rank = (rec2.rank < 0) ? rankOf(rec2) : rec2.rank;
        } catch (TranslatorException e) {

        }
        if (rec1.rank > rec2.rank)
            return -1;
        else if (rec1.rank == rec2.rank)
            return 0;
        return 1;
    }

    private long rankOf(final LayoutRecord rec) throws TranslatorException {
        return layout.context.lastRevisionOf(rec.source);
    }
}
