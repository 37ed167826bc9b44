/*
 * Ranks the branch candidates of a set of change contexts against each other. Each context is
 * wrapped in a RankingNode, and the nodes walk history in rounds until every node's frontier
 * commits appear in some other node's counters, or the round limit is reached. Each candidate is
 * then compared with peers that offer the same ref name, through MatchScores over the commits both
 * nodes reached. Each candidate's factor is adjusted from the aggregated levels and scores. The
 * results keep the order of the input set.
 */
package org.tmatesoft.translator.authors;

import com.bridge.core.lib.model.SkipRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.push.planner.BranchCandidate;

public class ContributionRanker {

    public static final float HIGH_WEIGHT = 0.8f;
    public static final float LOW_WEIGHT = 0.1f;

    /**
     * 0x3e8 is 1000. A counter whose weight reaches this fails every tier.
     */
    static final int MAX_LINES = 0x3e8;

    private static final int MIN_SHARE = 2;

    static final int PRIME_A = 47;
    static final int PRIME_B = 157;

    static final int BASE_RANK = 1;
    /**
     * 0x400 is 1024, the upper clamp for ContributionCounter.computeWeight(). MIN_SCALE is its
     * reciprocal, 1/1024.
     */
    static final int MAX_SCORE = 0x400;
    static final double MAX_SCORE_D = MAX_SCORE;

    static final double MIN_SCALE = 1d / MAX_SCORE;

    static final double HALF = 0.5d;
    /**
     * Stored from float literals, so these values carry float rounding; SCALE_UP is about 1.0015.
     */
    static final double SCALE_UP = 1.0015f;
    static final double SCALE_HIGH = 1.2f;
    static final double SCALE_LOW = 0.4f;
    static final double SCALE_MID = 0.6f;


    /**
     * Caps the number of expand/propagate rounds, so rank() ends even when the nodes never
     * connect.
     */
    private static final int MAX_ITERATIONS = 8;

    /**
     * A node stops expanding once it holds more than this many counters.
     */
    static final int CACHE_SIZE = 256;

    final RefIndex settings;

    public ContributionRanker(RefIndex settings) {
        this.settings = settings;
    }

    /**
     * An empty set returns an empty list. A single context is returned with its own candidates and
     * level unchanged, because no peers exist to compare with.
     */
    public List rank(Set contexts) {
        if (contexts.isEmpty()) {
            return Collections.emptyList();
        }
        if (contexts.size() == 1) {
            final ChangeContext change = (ChangeContext) contexts.iterator().next();
            final RankedResult result = new RankedResult(change, change.getCandidates(), change.getLevel());
            return Collections.singletonList(result);
        }
        final Set nodes = wrapNodes(contexts);
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            boolean allReady = true;
            for (RankingNode node : (Set<RankingNode>) nodes) {
                if (node.expand()) {
                    allReady = false;
                }
            }
            // propagate() runs only in rounds where at least one node still expanded. Because of
            // short-circuiting, the loop ends as soon as no node expanded.
            if (allReady || propagate(nodes)) {
                break;
            }
        }
        return buildResults(nodes);
    }

    private Set wrapNodes(Set contexts) {
        final Set nodes = new LinkedHashSet(contexts.size());
        for (ChangeContext context : (Set<ChangeContext>) contexts) {
            nodes.add(new RankingNode(this, context));
        }
        return nodes;
    }

    /**
     * A node is ready when every frontier commit has a counter in some other node. Ready nodes are
     * finished, so they stop expanding. Nodes that were never initialized are skipped and do not
     * block the overall result.
     */
    private boolean propagate(Set nodes) {
        boolean allReady = true;
        for (RankingNode node : (Set<RankingNode>) nodes) {
            if (node.candidates == null) {
                continue;
            }
            boolean nodeReady = true;
            for (CommitRef candidate : (Set<CommitRef>) node.candidates) {
                boolean candidateConnected = false;
                for (RankingNode peer : (Set<RankingNode>) nodes) {
                    if (node != peer && peer.hasStatsFor(candidate.getKey())) {
                        candidateConnected = true;
                        break;
                    }
                }
                if (!candidateConnected) {
                    nodeReady = false;
                }
            }
            if (nodeReady) {
                node.finish();
            }
            else {
                allReady = false;
            }
        }
        return allReady;
    }

    /**
     * Every candidate of every node is resolved against all the other nodes. The level passes
     * through normalizeStats(), which returns it unchanged.
     */
    private List buildResults(Set nodes) {
        final List results = new ArrayList(nodes.size());
        for (RankingNode node : (Set<RankingNode>) nodes) {
            final ChangeContext change = node.data;
            final List entries = new ArrayList(change.getCandidates().size());
            for (BranchCandidate entry : (List<BranchCandidate>) change.getCandidates()) {
                entries.add(resolveAgainst(entry, node, nodes));
            }
            final HintLevel stats = normalizeStats(change.getLevel());
            results.add(new RankedResult(change, entries, stats));
        }
        return results;
    }

    /**
     * With no peer offering the same ref name, the candidate is adjusted only by its own node's
     * level. With peers but no shared commits that match on both sides, it is returned as it is.
     * Otherwise generic refs are damped to 0.1 when the aggregated level is HIGH or above, or to
     * 0.8 when it is MEDIUM or above. Every candidate is then scaled by the mean score; for
     * example, scores 1.2 and 0.6 give 0.9.
     */
    private BranchCandidate resolveAgainst(BranchCandidate check, RankingNode current, Set nodes) {
        final Set peers = new LinkedHashSet(nodes.size());
        for (RankingNode peer : (Set<RankingNode>) nodes) {
            if (current == peer) {
                continue;
            }
            for (BranchCandidate entry : (List<BranchCandidate>) peer.data.getCandidates()) {
                if (check.getRefName().equals(entry.getRefName())) {
                    peers.add(peer);
                    break;
                }
            }
        }
        if (peers.isEmpty()) {
            return adjustForStats(check, current.data.getLevel());
        }
        final List values = new ArrayList();
        for (RankingNode peer : (Set<RankingNode>) peers) {
            if (current == peer) {
                continue;
            }
            values.addAll(collectScores(check, current, peer));
        }
        if (values.isEmpty()) {
            return check;
        }
        final ShelfProbabilityBuilder builder = new ShelfProbabilityBuilder();
        float weight = 0;
        for (MatchScore value : (List<MatchScore>) values) {
            builder.add(value.classify());
            weight += value.score();
        }
        final HintLevel level = builder.build();
        if (check.getRefName().isGeneric()) {
            if (level.getValue() >= HintLevel.HIGH.getValue()) {
                check = check.withFactor(LOW_WEIGHT);
            }
            else if (level.getValue() >= HintLevel.MEDIUM.getValue()) {
                check = check.withFactor(HIGH_WEIGHT);
            }
        }
        check = check.withFactor(weight / values.size());
        return check;
    }

    /**
     * A level of CERTAIN or above scales by 0.1, and a level of MEDIUM or above scales by 0.8.
     * Lower levels leave the candidate as it is.
     */
    private BranchCandidate adjustForStats(BranchCandidate entry, HintLevel available) {
        BranchCandidate result = entry;
        if (available.getValue() >= HintLevel.CERTAIN.getValue()) {
            result = result.withFactor(LOW_WEIGHT);
        } else if (available.getValue() >= HintLevel.MEDIUM.getValue()) {
            result = result.withFactor(HIGH_WEIGHT);
        }
        return result;
    }

    private HintLevel normalizeStats(HintLevel level) {
        return level;
    }

    @NotNull
    private List collectScores(BranchCandidate check, RankingNode leftNode, RankingNode rightNode) {
        final List values = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) leftNode.statsByKey.entrySet()) {
            final SkipRecord stopKey = (SkipRecord) entry.getKey();
            final ContributionCounter leftContribution = (ContributionCounter) entry.getValue();
            final ContributionCounter rightContribution = (ContributionCounter) rightNode.statsByKey.get(stopKey);
            if (rightContribution == null) {
                continue;
            }
            final RefName ref = check.getRefName();
            if (leftContribution.hasMatch(ref) && rightContribution.hasMatch(ref)) {
                values.add(new MatchScore(this, ref, leftContribution, rightContribution));
            }
        }
        return values;
    }

}
