/*
 * Exercises three parts of push planning without a repository. PushCommitSelector chooses among
 * commit plans, ReferenceCommand and BranchChange merge moves of one branch, and SvnRequest
 * compares a source and a target RefIndex. Commits get fixed forty-digit hex ids and commit times,
 * so each expected choice follows from those numbers alone.
 */
package org.tmatesoft.translator.push;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.shared.git.core.errors.CommitNotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.tmatesoft.translator.commit.CreateMode;
import org.tmatesoft.translator.commit.ReferenceCommand;
import org.tmatesoft.translator.commit.ReferenceModification;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.NodeState;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefIndexBuilder;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.candidates.CommitCandidate;
import org.tmatesoft.translator.push.candidates.CommitPlan;
import org.tmatesoft.translator.push.planner.BranchChange;
import org.tmatesoft.translator.push.planner.ChangeType;
import org.tmatesoft.translator.push.planner.PushCommitSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules the push planning rests on: which commit goes first, how branch moves combine, which refs
 * are left alone.
 */
public class PlanningRulesTest {

    /**
     * FEATURE is the branch that is merged and blocked below; TRUNK is the one both indexes
     * already agree on.
     */
    private static final RefName TRUNK = RefName.of(GitRef.create("refs/heads/master"), RefType.BRANCH);
    private static final RefName FEATURE = RefName.of(GitRef.create("refs/heads/feature"), RefType.BRANCH);

    /**
     * The oldest commit whose parents are in SVN goes first; with none such the search fails.
     */
    @Test
    public void selectorTakesOldestSendableCommit() {
        // Commit times are 200 for the newer commit and 100 for the older one. The set lists the
        // newer one first, so picking the older one shows the choice follows time, not insertion
        // order.
        CommitCandidate newer = candidate(id(2), 200);
        CommitCandidate older = candidate(id(3), 100);
        Set<CommitCandidate> candidates = new LinkedHashSet<CommitCandidate>(Arrays.asList(newer, older));
        PushCommitSelector selector = new PushCommitSelector(candidates);
        CommitPlan newerPlan = new CommitPlan(newer, TRUNK, null, false);
        CommitPlan olderPlan = new CommitPlan(older, TRUNK, null, false);
        assertTrue(selector.accepts(newerPlan));
        assertEquals(olderPlan, selector.selectBest(new LinkedHashSet<CommitPlan>(Arrays.asList(newerPlan, olderPlan))));

        // With every plan marked invalid nothing is eligible, and selectBest throws
        // CommitNotFoundException rather than returning null.
        olderPlan.setValid(false);
        newerPlan.setValid(false);
        try {
            selector.selectBest(new LinkedHashSet<CommitPlan>(Arrays.asList(newerPlan, olderPlan)));
            // Reached only if selectBest returned normally, which counts as a failure.
            throw new AssertionError("no plan can be chosen");
        } catch (CommitNotFoundException e) {
            assertEquals("Failed to find git commit to push", e.getMessage());
        }
    }

    /**
     * A branch that leaves its commit and is created elsewhere is replaced; two creations do not
     * combine.
     */
    @Test
    public void deletionThenCreationIsReplacement() {
        // The deletion moves FEATURE off id(1) without creating it. The creation puts FEATURE on
        // id(2) with a trunk-to-master root and the number 7.
        ReferenceCommand deletion = ReferenceCommand.createForBranch(ReferenceModification.withCreateMode(id(1), CreateMode.NOT_CREATE), FEATURE);
        ReferenceCommand creation = ReferenceCommand.createForCommit(ReferenceModification.forCreate(id(2)), FEATURE,
                new RootInfo("trunk", "refs/heads/master"), 7);
        // The merge keeps the first command's source and the second's target, so the result runs
        // from id(1) to id(2) and is typed REPLACEMENT.
        ReferenceCommand replaced = deletion.merge(creation);
        assertEquals(ChangeType.REPLACEMENT, replaced.getBranchModification().getChangeType());
        assertEquals(id(1), replaced.getReferenceModification().getFrom());
        assertEquals(id(2), replaced.getReferenceModification().getTo());
        // Two creations give no combined change: merge returns null.
        assertNull(BranchChange.of(null, -1).merge(BranchChange.of(null, -1)));
        // A creation of FEATURE and a creation of TRUNK at the same commit are reported
        // incompatible.
        assertFalse(creation.isCompatibleWith(ReferenceCommand.createForCommit(ReferenceModification.forCreate(id(2)), TRUNK, null, -1)));
    }

    /**
     * Refs blocked in the request are not updated; the others are, once their commits are in SVN.
     */
    @Test
    public void blockedRefsAreLeftOut() {
        // Both indexes put TRUNK at id(1); only the target adds FEATURE, at that same commit.
        RefIndex source = new RefIndexBuilder().add(TRUNK, id(1)).build();
        RefIndex target = new RefIndexBuilder().add(TRUNK, id(1)).add(FEATURE, id(1)).build();
        SvnRequest request = new SvnRequest(source, target, Collections.<CommitRef>emptySet());
        // With an empty commit set and no new commit, the only change is the FEATURE ref.
        assertFalse(request.needsCommits());
        assertEquals(Collections.singleton(FEATURE), request.getRefChanges().keySet());
        // After FEATURE is blocked, no ref update remains.
        request.block(FEATURE);
        assertFalse(request.needsRefs());
    }

    /**
     * The commit info carries only a message and a commit time; other fields are null and the
     * candidate belongs to no ref.
     */
    private static CommitCandidate candidate(SkipRecord id, long time) {
        NodeState node = new NodeState(id);
        return new CommitCandidate(node, new CommitInfo(null, null, "m", time, null), Collections.<RefName>emptySet());
    }

    /**
     * Pads n to forty lower-case hex digits; for example, 2 becomes 39 zeros followed by 2.
     */
    private static SkipRecord id(int n) {
        return SkipRecord.parse(String.format("%040x", n));
    }
}
