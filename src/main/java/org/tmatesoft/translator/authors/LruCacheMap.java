/*
 * A LinkedHashMap that evicts its eldest entry after an insertion pushes it past maxEntries. With
 * access order on, the eldest entry is the least recently used one.
 */
package org.tmatesoft.translator.authors;

import java.util.LinkedHashMap;
import java.util.Map;

class LruCacheMap extends LinkedHashMap {

    final int maxEntries;
    final LruCache owner;

    LruCacheMap(LruCache owner, int initialCapacity, float loadFactor, boolean accessOrder, int maxEntries) {
        super(initialCapacity, loadFactor, accessOrder);
        this.owner = owner;
        this.maxEntries = maxEntries;
    }

    /**
     * Called by LinkedHashMap after each put. Returning true removes one eldest entry, so the size
     * never stays above maxEntries.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxEntries;
    }

}
