/*
 * Tracks, for one commit reached while a RankingNode walks history, how deep the walk reached it
 * (depth) and how many related commits lie along the path (weight). It also records whether any of
 * those commits is known to the ranker's RefIndex (shared). The tier checks and computeWeight()
 * turn these numbers into classifications and scores for MatchScore. computeFactor() reads the
 * owner commit's best change for a ref name.
 */
package org.tmatesoft.translator.authors;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintWeight;

class ContributionCounter {

    private final CommitRef owner;
    private int depth;
    private int weight;
    private boolean shared;
    final ContributionRanker ranker;

    ContributionCounter(ContributionRanker ranker, CommitRef owner) {
        this.ranker = ranker;
        this.owner = owner;
        this.depth = 0;
        this.weight = 0;
        this.shared = false;
    }

    /**
     * Taking the maximum means a commit reached again by another path never loses depth or weight.
     * For example, a parent with depth 2 and weight 5 and a change with 3 related commits give
     * depth 3 and weight 8. Once shared is set, it stays set and passes on to children.
     */
    private void updateFrom(@Nullable ContributionCounter parent, ChangeContext change) {
        final int pDepth = parent == null ? 0 : parent.depth;
        final int pWeight = parent == null ? 0 : parent.weight;
        depth = Math.max(depth, pDepth + 1);
        weight = Math.max(weight, pWeight + change.getRelatedCommits().size());
        if (parent != null && parent.shared) {
            shared = true;
        }
        if (!shared) {
            for (CommitRef rev : (Collection<CommitRef>) change.getRelatedCommits()) {
                if (!ranker.settings.lookup(rev.getKey()).isEmpty()) {
                    shared = true;
                    break;
                }
            }
        }
    }

    /**
     * When the parent commit has no counter in the map, the parent counts as depth 0 and weight 0.
     */
    void updateFromParent(ChangeContext change, Map statsByKey) {
        updateFrom((ContributionCounter) statsByKey.get(change.getParentCommit().getKey()), change);
    }

    final boolean hasMatch(RefName ref) {
        final ChangeContext match = findBestEntry(ref);
        return match != null;
    }

    /**
     * Returns the owner's change whose candidate for the ref has the highest weight, strictly
     * above LOWEST. On a tie the earlier change wins. It returns null when no candidate names the
     * ref.
     */
    private ChangeContext findBestEntry(RefName ref) {
        if (owner.getChanges().isEmpty()) {
            return null;
        }
        ChangeContext bestChange = null;
        HintWeight bestWeight = HintWeight.LOWEST;
        for (ChangeContext c : (List<ChangeContext>) owner.getChanges()) {
            for (BranchCandidate entry : (List<BranchCandidate>) c.getCandidates()) {
                if (entry.getRefName().equals(ref) && entry.getWeight().getValue() > bestWeight.getValue()) {
                    bestChange = c;
                    bestWeight = entry.getWeight();
                }
            }
        }
        return bestChange;
    }

    /**
     * The tiers nest: primary implies secondary, which implies tertiary. The depth limits are 1, 3
     * and 5. Each tier requires the commit to be unshared with a weight below MAX_LINES.
     */
    final boolean isPrimary() {
        return depth <= 1 && !shared && weight < ContributionRanker.MAX_LINES;
    }

    final boolean isSecondary() {
        return depth <= 3 && !shared && weight < ContributionRanker.MAX_LINES;
    }

    final boolean isTertiary() {
        return depth <= 0x5 && !shared && weight < ContributionRanker.MAX_LINES;
    }

    /**
     * Score = weight*2 + depth*47, plus 157 if shared. For example, weight 10 and depth 2 unshared
     * give 114, which is then scaled by the ref factor. Results below 1 or above 1024 return the
     * clamp value with no factor applied, so the result is never below 1.
     */
    final int computeWeight(RefName ref) {
        int result = 0;
        result += (weight * 2d);
        result += (depth * ContributionRanker.PRIME_A);
        if (shared) {
            result += ContributionRanker.PRIME_B;
        }
        if (result < ContributionRanker.BASE_RANK) {
            return ContributionRanker.BASE_RANK;
        }
        else if (result > ContributionRanker.MAX_SCORE) {
            return ContributionRanker.MAX_SCORE;
        }
        final double factor = computeFactor(ref);
        result *= factor;
        return result;
    }

    /**
     * The caller must first make sure that hasMatch(ref) is true, since the best change is
     * dereferenced directly. A level of HIGH or above gives 0.4, distance 0 gives 1.2, and
     * anything else gives 0.6.
     */
    final double computeFactor(RefName ref) {
        final ChangeContext owner = findBestEntry(ref);
        if (owner.getLevel().getValue() >= HintLevel.HIGH.getValue()) {
            return ContributionRanker.SCALE_LOW;
        }
        else if (owner.getDistance() == 0) {
            return ContributionRanker.SCALE_HIGH;
        }
        else {
            return ContributionRanker.SCALE_MID;
        }
    }

}
