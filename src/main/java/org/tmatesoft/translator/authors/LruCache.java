/*
 * Interns author keys through an access-ordered map with a size limit, so that equal identities
 * resolve to one shared instance.
 */
package org.tmatesoft.translator.authors;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

class LruCache {

    @NotNull private final LinkedHashMap cache;

    LruCache(int initialCapacity, int maxEntries, float loadFactor) {
        this.cache = new LruCacheMap(this, initialCapacity, loadFactor, true, maxEntries);
    }

    /**
     * Returns the instance already stored for an equal key, or stores and returns the argument.
     * The lookup also marks the entry as recently used.
     */
    @NotNull
    final AuthorKey intern(@NotNull AuthorKey author) {
        AuthorKey cachedAuthor = (AuthorKey) cache.get(author);
        if (cachedAuthor == null) {
            cache.put(author, author);
            cachedAuthor = author;
        }
        return cachedAuthor;
    }
}
