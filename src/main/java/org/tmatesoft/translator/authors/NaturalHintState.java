/*
 * Per-entry state for NaturalHistoryHints. It holds the entry's depth and count, whether the entry
 * had selected refs, and a list of BranchCandidates that visitEntry fills and findAuthors reads.
 */
package org.tmatesoft.translator.authors;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.HintState;
import org.tmatesoft.translator.push.planner.BranchCandidate;

class NaturalHintState implements HintState {

    /**
     * These package-private fields are assigned directly by NaturalHistoryHints.visitEntry.
     */
    int depth;

    int count;

    boolean hasSelected = false;

    private List hints;

    @Override
    public EntryKind getKind() {
        return EntryKind.NATURAL_HISTORY;
    }

    public List getHints() {
        // The list is created on first access, so getHints never returns null.
        if (hints == null) {
            hints = new ArrayList();
        }
        return hints;
    }

    final void addHint(BranchCandidate candidate) {
        getHints().add(candidate);
    }

}
