/*
 * Immutable output of ContributionRanker for one change context: the context, its adjusted
 * candidates and the level it carries.
 */
package org.tmatesoft.translator.authors;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.ChangeContext;

public class RankedResult {

    private final ChangeContext data;
    private final List results;
    private final HintLevel stats;

    RankedResult(ChangeContext data, List results, HintLevel stats) {
        this.data = data;
        this.results = results;
        this.stats = stats;
    }

    public ChangeContext getData() {
        return data;
    }

    @NotNull
    public List getResults() {
        return results;
    }

    @NotNull
    public HintLevel getStats() {
        return stats;
    }
}
