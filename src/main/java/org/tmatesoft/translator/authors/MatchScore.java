/*
 * Compares the counters two ranking nodes keep for the same commit with respect to one ref name.
 * classify() gives a confidence level from the counters' tiers, and score() gives a multiplier
 * from their weight ratio and the left counter's factor. ContributionRanker aggregates both over
 * all the shared commits.
 */
package org.tmatesoft.translator.authors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.RefName;

class MatchScore {

    private final RefName entry;
    private final ContributionCounter leftStats;
    private final ContributionCounter rightStats;
    final ContributionRanker ranker;

    MatchScore(ContributionRanker ranker, RefName entry, ContributionCounter leftStats, ContributionCounter rightStats) {
        this.ranker = ranker;
        this.entry = entry;
        this.leftStats = leftStats;
        this.rightStats = rightStats;
    }

    /**
     * The right counter must fall outside the secondary tier, and the left counter's best tier
     * then picks the level. For example, left depth 2 and right depth 4 give HIGH.
     */
    @NotNull
    public HintLevel classify() {
        if (leftStats.isPrimary() && !rightStats.isSecondary()) {
            return HintLevel.CERTAIN;
        }
        else if (leftStats.isSecondary() && !rightStats.isSecondary()) {
            return HintLevel.HIGH;
        }
        else if (leftStats.isTertiary() && !rightStats.isSecondary()) {
            return HintLevel.LOW;
        }
        else {
            return HintLevel.NONE;
        }
    }

    /**
     * Both weights are at least 1, so the division is always defined. The ratio is compressed by
     * scale() and then multiplied by the left counter's ref factor (0.4, 0.6 or 1.2).
     */
    public float score() {
        double leftShare = leftStats.computeWeight(entry);
        double rightShare = rightStats.computeWeight(entry);
        double share = leftShare / rightShare;
        double scale = scale(share);
        double leftFactor = leftStats.computeFactor(entry);
        double result = scale * leftFactor;
        return (float) result;
    }


    /**
     * A ratio within 1e-5 of 1 gives 1. Ratios below 1 map onto 0.5..1; for example, 0.5 gives
     * about 0.75. Ratios above 1 map onto 1..1.0015; for example, 2 gives about 1.0000015.
     */
    private double scale(double score) {
        double epsilon = 1E-5;
        if (Math.abs(score - 1) <= epsilon) {
            return 1;
        }
        if (score < 1) {
            return interpolate(score, ContributionRanker.HALF, 1, ContributionRanker.MIN_SCALE, 1, true);
        }
        else {
            return interpolate(score, 1, ContributionRanker.SCALE_UP, 1, ContributionRanker.MAX_SCORE_D, false);
        }
    }

    /**
     * The bounds are first put in order. factor is the distance from gamma (inverse) or from beta,
     * as a fraction of gamma minus beta, capped at 1. Inverse mode maps factor 0 to max and factor
     * 1 to min; otherwise factor 0 maps to min and factor 1 to max.
     */
    private double interpolate(double value, double min, double max, double beta, double gamma, boolean inverse) {
        min = Math.min(min, max);
        max = Math.max(min, max);
        beta = Math.min(beta, gamma);
        gamma = Math.max(beta, gamma);
        final double range = Math.abs(gamma - beta);
        double factor = Math.min(Math.abs(value - (inverse ? gamma : beta)) / range, 1d);
        if (inverse) {
            return max - ((max - min) * factor);
        }
        else {
            return min + (Math.abs(max - min) * factor);
        }
    }

}
