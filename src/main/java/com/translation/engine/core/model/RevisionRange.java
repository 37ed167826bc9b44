/*
 * Describes a span of SVN revisions by two bounds, each with its own RangeBound, plus a count
 * limit; contains tests a revision against both bounds only, while the limit is merely carried for
 * callers.
 */
package com.translation.engine.core.model;

import org.jetbrains.annotations.NotNull;

/**
 * SVN revisions from start to end, each end inclusive or not, and at most limit of them.
 */
public final class RevisionRange {

    private final long start;
    @NotNull
    private final RangeBound startBound;
    private final long end;
    @NotNull
    private final RangeBound endBound;
    private final long limit;

    public RevisionRange(long start, @NotNull RangeBound startBound, long end, @NotNull RangeBound endBound, long limit) {
        this.start = start;
        this.startBound = startBound;
        this.end = end;
        this.endBound = endBound;
        this.limit = limit;
    }

    /**
     * Example: start 5 EXCLUSIVE and end 9 DEFAULT accept 6 through 9 but not 5; when start
     * exceeds end, no revision passes.
     */
    public boolean contains(long revision) {
        boolean afterStart = startBound == RangeBound.EXCLUSIVE ? revision > start : revision >= start;
        boolean beforeEnd = endBound == RangeBound.EXCLUSIVE ? revision < end : revision <= end;
        return afterStart && beforeEnd;
    }

    public long getLimit() {
        return limit;
    }
}
