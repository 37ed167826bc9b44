package com.bridge.core.lib.translation;

/**
 * How many revisions one fetch run translates at most, unless the fetch is told to fetch all.
 */
public final class LimitPolicy {

    /** No limit. */
    public static final LimitPolicy NONE = new LimitPolicy(0);

    private final long limit;

    private LimitPolicy(long limit) {
        this.limit = limit;
    }

    /** A policy of at most the given number of revisions; 0 or less means no limit. */
    public static LimitPolicy of(long limit) {
        return limit <= 0 ? NONE : new LimitPolicy(limit);
    }

    public long getLimit() {
        return limit;
    }
}
