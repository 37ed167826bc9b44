package org.tmatesoft.translator.authors;

import org.jetbrains.annotations.NotNull;

/**
 * Adds up levels given by independent sources. Each source raises the result by its own level,
 * up to CERTAIN; with no source the result is DEFAULT.
 */
public class ShelfProbabilityBuilder {

    private int total;
    private int count;

    public ShelfProbabilityBuilder add(@NotNull HintLevel level) {
        total += level.getValue();
        count++;
        return this;
    }

    @NotNull
    public HintLevel build() {
        if (count == 0) {
            return HintLevel.DEFAULT;
        }
        return HintLevel.ofValue(total);
    }
}
