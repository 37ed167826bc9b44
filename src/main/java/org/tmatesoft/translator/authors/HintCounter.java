/*
 * Counts how many observations were recorded and how often each hint key occurred. Observations
 * without a key raise only the total, so the per-key counts can sum to less than the total.
 */
package org.tmatesoft.translator.authors;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.HintState;

public class HintCounter implements HintState {

    private final EntryKind kind;

    private int totalCount;

    /**
     * Created on the first non-null key, so it stays null while only total-only records arrive.
     */
    private Map keyCounts;

    protected HintCounter(EntryKind kind) {
        this.kind = kind;
        totalCount = 0;
        keyCounts = null;
    }

    @Override
    public EntryKind getKind() {
        return kind;
    }

    public int getTotalCount() {
        return totalCount;
    }

    private Map getOrCreateCounts() {
        if (keyCounts == null) {
            keyCounts = new HashMap();
        }
        return keyCounts;
    }

    public Map getKeyCounts() {
        if (keyCounts == null) {
            return Collections.emptyMap();
        }
        // The view is read-only to callers but reflects records made after it was returned.
        return Collections.unmodifiableMap(keyCounts);
    }

    public void recordHint(HintKey key) {
        // The total is raised before the null check, so a null key is counted the same as
        // recordTotalOnly.
        ++totalCount;

        if (key == null) {
            return;
        }

        // Equal keys share one count through the equals and hashCode that HintKey redeclares.
        Integer count = (Integer) getOrCreateCounts().get(key);
        if (count == null) {
            count = 0;
        }
        ++count;

        getOrCreateCounts().put(key, count);
    }

    public void recordTotalOnly() {
        ++totalCount;
    }
}
