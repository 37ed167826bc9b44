/*
 * Chooses one plan out of a set of commit plans. Invalid plans are skipped, and the remaining ones
 * are compared pairwise, keeping the winner so far. accepts lets every non-terminal plan through.
 * selectBest passes two conditions to ResultUnwrapper.check: that the set is non-empty, and that a
 * valid plan was found.
 */
package org.tmatesoft.translator.push.planner;

import com.shared.git.core.util.ResultUnwrapper;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.candidates.CommitPlan;

public class BestCommitSelector implements CommitSelector {
    public boolean accepts(CommitPlan plan) { return !plan.isTerminal(); }

    @NotNull
    public CommitPlan selectBest(Set plans) {
        ResultUnwrapper.check(!plans.isEmpty());

        Set<CommitPlan> plansSet = (Set<CommitPlan>) plans;

        CommitPlan bestPlan = null;
        for (CommitPlan plan : plansSet) {
            if (!plan.isValid())
                continue;
            if (bestPlan == null)
                bestPlan = plan;
            else
                bestPlan = pickBetter(bestPlan, plan);
        }

        return ResultUnwrapper.check(bestPlan);
    }

    /**
     * Ranks by weight, then score, then depth, then commit time, with the higher value winning at
     * each step. For example, with weights 3 and 3 and scores 5 and 5, depths 2 and 4 pick the
     * second plan. A full tie keeps first, so the earlier plan in set iteration order wins.
     */
    private CommitPlan pickBetter(CommitPlan first, CommitPlan second) {
        if (first.getWeight() > second.getWeight())
            return first;
        if (first.getWeight() < second.getWeight())
            return second;

        if (first.getScore() > second.getScore())
            return first;
        if (first.getScore() < second.getScore())
            return second;

        if (first.getDepth() > second.getDepth())
            return first;
        if (first.getDepth() < second.getDepth())
            return second;

        if (first.getInfo().getCommitTime() > second.getInfo().getCommitTime())
            return first;
        if (first.getInfo().getCommitTime() < second.getInfo().getCommitTime())
            return second;

        return first;
    }
}
