package org.tmatesoft.translator.push.candidates;

import com.bridge.core.lib.model.SkipRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.ApplyCallback;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.CommitSelector;
import org.tmatesoft.translator.push.planner.PlannerContext;
import org.tmatesoft.translator.sync2.RepositoryLayout;

/**
 * Builds the plans for the commits to send. The rules first propose branches for every commit;
 * each proposed branch becomes a plan, which the rules then weigh and the filters may reject.
 * Plans the selector lets through are followed along the children that go on with the same
 * branch, which gives their depth.
 */
public class PlanSearch {

    @NotNull
    private final Set<CommitCandidate> candidates;
    @NotNull
    private final SvnRequest request;
    @NotNull
    private final PlannerContext context;
    @NotNull
    private final CommitSelector selector;
    @NotNull
    private final RepositoryLayout layout;

    public PlanSearch(@NotNull Set candidates, @NotNull SvnRequest request, @NotNull PlannerContext context,
                      @NotNull CommitSelector selector, @NotNull RepositoryLayout layout) {
        this.candidates = candidates;
        this.request = request;
        this.context = context;
        this.selector = selector;
        this.layout = layout;
    }

    @NotNull
    public Set<CommitPlan> search() {
        for (CommitCandidate candidate : candidates) {
            context.notifyHandlers(candidate, request);
        }
        Map<CommitCandidate, List<CommitPlan>> plansByCandidate = new LinkedHashMap<CommitCandidate, List<CommitPlan>>();
        for (CommitCandidate candidate : candidates) {
            plansByCandidate.put(candidate, createPlans(candidate));
        }

        // A first weighing without owners picks each commit's leading plan, which then claims the
        // commits its rules hand over; the final weighing sees those owners.
        CommitNode node = new CommitNode(request);
        weigh(plansByCandidate, node);
        for (Map.Entry<CommitCandidate, List<CommitPlan>> entry : plansByCandidate.entrySet()) {
            CommitPlan leading = findHeaviest(entry.getValue());
            if (leading == null) {
                continue;
            }
            for (ApplyCallback callback : entry.getKey().getCallbacks()) {
                callback.run(node.claimFor(leading));
            }
        }
        weigh(plansByCandidate, node);

        Set<CommitPlan> plans = new LinkedHashSet<CommitPlan>();
        Map<CommitPlan, Integer> depths = new HashMap<CommitPlan, Integer>();
        for (List<CommitPlan> candidatePlans : plansByCandidate.values()) {
            for (CommitPlan plan : candidatePlans) {
                if (selector.accepts(plan)) {
                    plan.setDepth(computeDepth(plan, plansByCandidate, depths, new LinkedHashSet<CommitPlan>()));
                }
                plans.add(plan);
            }
        }
        return plans;
    }

    /**
     * A plan from the first commit rule that gives one; otherwise one plan per proposed branch, or
     * a skip plan when nothing is proposed.
     */
    @NotNull
    private List<CommitPlan> createPlans(@NotNull CommitCandidate candidate) {
        List<CommitPlan> plans = new ArrayList<CommitPlan>();
        CommitPlan rulePlan = context.findCommitPlan(candidate, request);
        if (rulePlan != null) {
            plans.add(rulePlan);
            return plans;
        }
        Set<RefName> refs = new LinkedHashSet<RefName>();
        for (BranchCandidate branch : candidate.getBranchCandidates()) {
            if (branch.getWeight().getValue() > 0 && !branch.getRefName().isTag()) {
                refs.add(branch.getRefName());
            }
        }
        for (RefName ref : refs) {
            SkipRecord head = request.getTargetIndex().findCommit(ref);
            CommitRef target = head == null ? null : request.findCommit(head);
            plans.add(new CommitPlan(candidate, ref, target, false));
        }
        if (plans.isEmpty()) {
            plans.add(CommitPlan.skip(candidate));
        }
        return plans;
    }

    private void weigh(@NotNull Map<CommitCandidate, List<CommitPlan>> plansByCandidate, @NotNull CommitNode node) {
        for (List<CommitPlan> plans : plansByCandidate.values()) {
            for (CommitPlan plan : plans) {
                if (plan.isSkipped()) {
                    continue;
                }
                plan.setWeight(context.collectPathResults(plan, node).getValue());
                plan.setScore(context.collectPropertyResults(plan, node).getValue());
                plan.setValid(plan.getCandidate().isValid() && context.accept(plan, request));
            }
        }
    }

    private CommitPlan findHeaviest(@NotNull List<CommitPlan> plans) {
        CommitPlan best = null;
        for (CommitPlan plan : plans) {
            if (plan.isValid() && !plan.isSkipped() && (best == null || plan.getWeight() > best.getWeight())) {
                best = plan;
            }
        }
        return best;
    }

    /**
     * The longest line of children whose first parent is the plan's commit and that have a valid
     * plan on the same branch.
     */
    private int computeDepth(@NotNull CommitPlan plan, @NotNull Map<CommitCandidate, List<CommitPlan>> plansByCandidate,
                             @NotNull Map<CommitPlan, Integer> depths, @NotNull Set<CommitPlan> visiting) {
        Integer known = depths.get(plan);
        if (known != null) {
            return known;
        }
        if (plan.isSkipped() || !visiting.add(plan)) {
            return 0;
        }
        int depth = 0;
        for (Map.Entry<CommitCandidate, List<CommitPlan>> entry : plansByCandidate.entrySet()) {
            List<CommitRef> parents = entry.getKey().commits();
            if (parents.isEmpty() || !parents.get(0).equals(plan.commit())) {
                continue;
            }
            for (CommitPlan child : entry.getValue()) {
                if (!child.isSkipped() && plan.getRefName().equals(child.getRefName())
                        && context.accept(child, request)) {
                    depth = Math.max(depth, 1 + computeDepth(child, plansByCandidate, depths, visiting));
                }
            }
        }
        visiting.remove(plan);
        depths.put(plan, depth);
        return depth;
    }
}
