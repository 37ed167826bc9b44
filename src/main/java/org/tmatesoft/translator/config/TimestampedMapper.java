/*
 * Pairs an author mapper with the authors file time seen when it was loaded.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.translation.SearchOrder;

class TimestampedMapper {

    final SearchOrder delegate;
    private final long loadedAt;
    final CachedAuthorsMapper owner;

    TimestampedMapper(CachedAuthorsMapper owner, SearchOrder delegate, long loadedAt) {
        this.owner = owner;
        this.delegate = delegate;
        this.loadedAt = loadedAt;
    }

    /**
     * Stale when the stored time is 0 or differs from the file's current time, for example loaded
     * at 1000 while the file now reports 2000.
     */
    final boolean isStale() {
        return loadedAt == 0 || owner.authorsFile.lastModified() != loadedAt;
    }
}
