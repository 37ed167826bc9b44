package org.tmatesoft.translator.push.planner;

import org.jetbrains.annotations.NotNull;

/**
 * How much a piece of evidence speaks for a branch. Weights add up and can be scaled; a weight
 * never goes below zero.
 */
public final class HintWeight implements Comparable<HintWeight> {

    public static final HintWeight NONE = new HintWeight(0);
    public static final HintWeight LOWEST = NONE;
    /**
     * A commit with no paths through it.
     */
    public static final HintWeight EMPTY = new HintWeight(4);
    /**
     * Base weight of the trunk for a root commit.
     */
    public static final HintWeight BASE = new HintWeight(16);
    public static final HintWeight DATE = new HintWeight(24);
    public static final HintWeight SHORT_NAME = new HintWeight(32);
    public static final HintWeight NAME = new HintWeight(48);
    /**
     * A commit whose paths differ from the ones going to its parents.
     */
    public static final HintWeight OTHER = new HintWeight(64);
    /**
     * A commit in the middle of a straight line of history.
     */
    public static final HintWeight SAME = new HintWeight(96);
    public static final HintWeight SHELF_WEIGHT = new HintWeight(128);
    public static final HintWeight SHELF = new HintWeight(192);
    public static final HintWeight BRANCH_WEIGHT = new HintWeight(256);
    public static final HintWeight MATCH = new HintWeight(512);
    public static final HintWeight SELECTED = new HintWeight(1024);
    /**
     * A branch or shelf that points at the commit itself.
     */
    public static final HintWeight FULL = new HintWeight(2048);

    private final int value;

    private HintWeight(int value) {
        this.value = Math.max(0, value);
    }

    @NotNull
    public static HintWeight of(int value) {
        return new HintWeight(value);
    }

    public int getValue() {
        return value;
    }

    /**
     * The weight times factor, rounded down.
     */
    @NotNull
    public HintWeight scale(float factor) {
        return new HintWeight((int) (value * factor));
    }

    @NotNull
    public HintWeight scaled(float factor) {
        return scale(factor);
    }

    @NotNull
    public HintWeight plus(int amount) {
        return new HintWeight(value + amount);
    }

    @NotNull
    public HintWeight add(int amount) {
        return plus(amount);
    }

    @NotNull
    public HintWeight plus(@NotNull HintWeight other) {
        return new HintWeight(value + other.value);
    }

    public int compareTo(@NotNull HintWeight o) {
        return Integer.compare(value, o.value);
    }

    public boolean equals(Object o) {
        return this == o || (o instanceof HintWeight && ((HintWeight) o).value == value);
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
