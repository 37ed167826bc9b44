/*
 * Steers a plan search toward one commit and then picks which plan to push. At construction, the
 * oldest valid candidate by commit time becomes the target. accepts records every plan for that
 * target and returns false for the terminal ones, while plans for other commits always pass.
 * selectBest prefers the oldest valid plan when it is terminal or leads its branch. Otherwise it
 * scans the recorded target plans in ranked order for one that leads its branch, so the fallback
 * only has entries if accepts was called before selectBest.
 */
package org.tmatesoft.translator.push.planner;

import com.shared.git.core.errors.CommitNotFoundException;
import com.bridge.core.lib.model.SkipRecord;
import com.shared.git.core.util.ResultUnwrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.push.candidates.Candidate;
import org.tmatesoft.translator.push.candidates.CommitCandidate;
import org.tmatesoft.translator.push.candidates.CommitPlan;

public class PushCommitSelector implements CommitSelector {

    private final @NotNull SkipRecord targetCommit;
    private final @NotNull List<CommitPlan> candidates;

    public PushCommitSelector(Set commitInfos) {
        // The cast requires the set to hold CommitCandidate instances, which is what SendPlanner
        // builds and passes in.
        targetCommit = ((CommitCandidate) findOldestCommit(commitInfos)).getCommitId();
        candidates = new ArrayList<CommitPlan>();
    }

    public boolean accepts(@NotNull CommitPlan plan) {
        // Plans for the target commit are recorded even when terminal, so the ranked fallback in
        // selectBest can still choose among them.
        if (targetCommit.equals(plan.getCommitId())) {
            candidates.add(plan);
            return !plan.isTerminal();
        }

        return true;
    }

    @NotNull
    public CommitPlan selectBest(Set plans) {
        // The oldest valid entry is cast to CommitPlan, so the plans set must hold CommitPlan
        // objects; CommitNotFoundException is thrown when none is valid.
        CommitPlan candidate = (CommitPlan) findOldestCommit(plans);

        if (candidate.isTerminal())
            return candidate;

        if (isFirstInChain(candidate, plans))
            return candidate;

        List<CommitPlan> list = sortCandidates();

        for (CommitPlan plan : list)
            if (isFirstInChain(plan, plans))
                return plan;

        // No recorded plan leads its branch, so the last entry in ranked order, the lowest ranked,
        // is returned.
        return list.get(list.size() - 1);
    }

    /**
     * A plan leads when no other valid plan on the same branch has a greater depth. For example,
     * depth 2 against another plan at depth 3 on that branch yields false. A plan with no branch
     * always leads.
     */
    private boolean isFirstInChain(CommitPlan plan, Set<CommitPlan> plans) {
        RefName branch = plan.getRefName();
        if (branch == null)
            return true;

        for (CommitPlan testedPlan : plans) {
            if (!testedPlan.isValid())
                continue;
            if (plan.equals(testedPlan))
                continue;
            if (branch.equals(testedPlan.getRefName()))
                if (plan.getDepth() < testedPlan.getDepth())
                    return false;
        }

        return true;
    }

    private List<CommitPlan> sortCandidates() {
        // Sorts the recorded list in place by weight, then depth, then score, all descending, then
        // by ref type when both refs are present. Depth is compared before score here, the reverse
        // of BestCommitSelector.
        Collections.sort(candidates, new Comparator<CommitPlan>() {
            public int compare(CommitPlan p1, CommitPlan p2) {
                if (p1.getWeight() > p2.getWeight())
                    return -1;
                if (p1.getWeight() < p2.getWeight())
                    return 1;

                if (p1.getDepth() > p2.getDepth())
                    return -1;
                if (p1.getDepth() < p2.getDepth())
                    return 1;

                if (p1.getScore() > p2.getScore())
                    return -1;
                if (p1.getScore() < p2.getScore())
                    return 1;

                if (p1.getRefName() != null && p2.getRefName() != null)
                    return p1.getRefName().getType().compareTo(p2.getRefName().getType());

                return 0;
            }
        });

        return candidates;
    }

    /**
     * Keeps the valid candidate with the smallest commit time. Only a strictly smaller time
     * replaces it, so among equal times the first one seen in iteration order stays.
     */
    private Candidate findOldestCommit(Set commitInfos) {
        ResultUnwrapper.check(!commitInfos.isEmpty());

        Candidate currentCandidate = null;
        for (Candidate candidate : (Set<Candidate>) commitInfos) {
            if (candidate.isValid()) {
                if (currentCandidate == null)
                    currentCandidate = candidate;
                else if (currentCandidate.getInfo().getCommitTime() > candidate.getInfo().getCommitTime())
                    currentCandidate = candidate;
            }
        }

        if (currentCandidate == null)
            throw new CommitNotFoundException("Failed to find git commit to push");

        return currentCandidate;
    }
}
