package org.tmatesoft.translator.push.planner;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.candidates.CommitPlan;

/**
 * Guides the plan search and picks the plan to carry out.
 */
public interface CommitSelector {

    /**
     * Whether the search should follow the plan along the commits after it.
     */
    boolean accepts(@NotNull CommitPlan plan);

    @NotNull
    CommitPlan selectBest(Set plans);
}
