package com.translation.engine.core.model;

/**
 * How many SVN revisions one Git commit may become.
 */
public final class RevisionLimit {

    private final int limit;

    private RevisionLimit(int limit) {
        this.limit = limit;
    }

    public static RevisionLimit of(int limit) {
        return new RevisionLimit(Math.max(1, limit));
    }

    public int getLimit() {
        return limit;
    }
}
