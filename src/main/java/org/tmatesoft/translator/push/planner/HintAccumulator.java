/*
 * Keeps a running sum of hint weights: add folds each weight in with plus, and getTotal, build and
 * result all return the same current sum.
 */
package org.tmatesoft.translator.push.planner;

import org.jetbrains.annotations.NotNull;

/**
 * Sums weights; an empty accumulator gives NONE.
 */
public class HintAccumulator {

    @NotNull
    private HintWeight total = HintWeight.NONE;

    public void add(@NotNull HintWeight weight) {
        total = total.plus(weight);
    }

    @NotNull
    public HintWeight getTotal() {
        return total;
    }

    @NotNull
    public HintWeight build() {
        return total;
    }

    @NotNull
    public HintWeight result() {
        return total;
    }
}
