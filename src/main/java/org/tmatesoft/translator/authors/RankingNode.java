/*
 * Walks history outward from one change context for ContributionRanker. The first expand() seeds
 * the frontier with the context's own commit. Each later call replaces the frontier with the
 * commits of the changes linked from it, and creates or updates a ContributionCounter per commit
 * key. finish() freezes the node once the ranker finds its frontier connected to other nodes.
 */
package org.tmatesoft.translator.authors;

import com.bridge.core.lib.model.SkipRecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitRef;

class RankingNode {

    /**
     * candidates is null until the first expand() and then holds the current frontier commits.
     * statsByKey maps commit keys to their counters and only grows.
     */
    ChangeContext data;
    Set candidates;
    Map statsByKey;

    final ContributionRanker ranker;
    private boolean done;

    RankingNode(ContributionRanker ranker, ChangeContext data) {
        this.ranker = ranker;
        this.data = data;
        this.candidates = null;
        this.statsByKey = new HashMap();
        this.done = false;
    }

    /**
     * Returns true when it changed the frontier. It returns false once the node is finished, the
     * frontier is empty, or more than CACHE_SIZE counters exist.
     */
    final boolean expand() {
        if (done) {
            return false;
        }
        if (candidates == null) {
            initialize();
            return true;
        }
        if (candidates.isEmpty()) {
            return false;
        }
        if (statsByKey.size() > ranker.CACHE_SIZE) {
            return false;
        }
        final Set cs = new HashSet();
        for (CommitRef rev : (Set<CommitRef>) candidates) {
            for (ChangeContext change : (Set<ChangeContext>) rev.getLinkedChanges()) {
                final CommitRef pRev = resolveOwner(change);
                cs.add(pRev);
            }
        }
        candidates = cs;
        return true;
    }

    private void initialize() {
        candidates = new HashSet();
        final CommitRef rev = resolveOwner(data);
        candidates.add(rev);
    }

    /**
     * Creates at most one counter per commit key. Each call folds in the parent commit's counter
     * from the same map, so counters grow as more paths reach them.
     */
    private CommitRef resolveOwner(ChangeContext change) {
        final CommitRef rev = change.getCommit();
        ContributionCounter origin = (ContributionCounter) statsByKey.get(rev.getKey());
        if (origin == null) {
            origin = new ContributionCounter(ranker, rev);
            statsByKey.put(rev.getKey(), origin);
        }
        origin.updateFromParent(change, statsByKey);
        return rev;
    }

    boolean hasStatsFor(SkipRecord key) {
        return statsByKey.containsKey(key);
    }

    public void finish() {
        done = true;
    }
}
