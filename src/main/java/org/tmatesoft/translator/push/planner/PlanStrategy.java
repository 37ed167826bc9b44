package org.tmatesoft.translator.push.planner;

import com.gitsvn.core.git.repository.MergeInfoUpdate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.candidates.CommitPlan;

/**
 * Decides what SVN merge tracking a plan's commit carries.
 */
public interface PlanStrategy {

    /**
     * The merge info update for the plan, or null when the commit records no merge.
     */
    @Nullable
    MergeInfoUpdate resolveProperties(@NotNull CommitPlan plan);
}
