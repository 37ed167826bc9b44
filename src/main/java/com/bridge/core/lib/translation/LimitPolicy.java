package com.bridge.core.lib.translation;

/**
 * The attempts count a sync hands to a fetch run (see SyncRequestBuilder.setLimitPolicy).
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
