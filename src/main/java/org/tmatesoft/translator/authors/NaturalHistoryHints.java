/*
 * Builds branch candidates from the ref names carried along history, not from per-commit
 * annotations, so getAnnotation returns null and the line and step visitors do nothing. visitEntry
 * seeds the state with SELECTED candidates for the entry's own selected refs. It then sums each
 * ref's ancestor candidates, damped by ancestor level and by whether the ref name is in the
 * selected-path set computed from the ref diff. Sums above MIN_WEIGHT are compressed and added.
 * findAuthors rescales the stored candidates by the requested level for entries with count of at
 * least 2 and depth 0, and findStats reports LOW only when selected refs existed.
 */
package org.tmatesoft.translator.authors;

import com.vcs.core.model.refs.RefSymbols;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.Hint;
import org.tmatesoft.translator.graph.HintState;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.RefChange;
import org.tmatesoft.translator.graph.RefDiff;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintAccumulator;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.sync2.RepositoryLayout;

public class NaturalHistoryHints implements AuthorResolver {

    private static final int MIN_WEIGHT = 8;

    private static final float MISSING_SCALE = 0.4f;
    private static final float RARE_SCALE = 1.2f;

    private static final int MEDIUM_LIMIT = 16 * 1024;
    private static final int LARGE_LIMIT = 256 * 1024;
    private static final int HUGE_LIMIT = 1024 * 1024;
    private static final float MEDIUM_SCALE = 1f / 16;
    private static final float LARGE_SCALE = 1f / 64;

    /**
     * Computed once in the constructor and only read afterwards, in visitEntry.
     */
    @NotNull
    private final Set selectedPaths;

    public NaturalHistoryHints(@NotNull RefDiff refDiff, @NotNull RepositoryLayout layout) {
        selectedPaths = collectSelectedPaths(refDiff, layout);
    }

    /**
     * When the diff only adds refs, the set holds the trunk ref and the fetch URL; otherwise it holds the
     * names of moved refs. Names in this set escape the MISSING_SCALE damping.
     */
    private static Set collectSelectedPaths(RefDiff refDiff, RepositoryLayout layout) {
        final Set paths = new HashSet();

        if (isTrivial(refDiff)) {
            paths.add(RefSymbols.TRUNK);
            paths.add(layout.getFetchUrl());
        } else {
            for (Map.Entry refName : refDiff.getChanges().entrySet()) {
                if (((RefChange) refName.getValue()).isMoved()) {
                    paths.add(((RefName) refName.getKey()).getName());
                }
            }
        }

        return paths;
    }

    private static boolean isTrivial(RefDiff refDiff) {
        // The diff is trivial only if every change is an addition and no ref is unchanged; a diff
        // with no changes and no unchanged refs also counts as trivial.
        for (RefChange ref : refDiff.getChanges().values()) {
            if (!ref.isAdded()) {
                return false;
            }
        }

        return refDiff.getUnchanged().isEmpty();
    }

    @Override
    public EntryKind getKind() {
        return EntryKind.NATURAL_HISTORY;
    }

    @Override
    @Nullable
    public Hint getAnnotation(CommitInfo commit, int revision) {
        return null;
    }

    @Override
    public HintState getRepository() {
        return new NaturalHintState();
    }

    @Override
    public void visitEntry(HintState state, AuthorContribution change) {
        final NaturalHintState natHint = (NaturalHintState) state;

        // These fields are overwritten while hints are appended, so visiting a second entry with
        // one state keeps the last depth and count but all the hints.
        natHint.depth = change.getDepth();
        natHint.count = change.getCount();
        natHint.hasSelected = !change.getSelectedRefs().isEmpty();

        // copy hints from selected heads
        for (RefName hint : change.getSelectedRefs()) {
            natHint.addHint(BranchCandidate.create(hint, HintWeight.SELECTED));
        }

        // merge all candidates from ancestors
        final Map grouped = new HashMap();
        for (ChangeContext ancestor : change.getAncestors()) {
            final int distance = ancestor.getLevel().getValue();

            for (BranchCandidate hint : ancestor.getCandidates()) {
                final RefName refName = hint.getRefName();

                HintAccumulator acc = (HintAccumulator) grouped.get(refName);
                if (acc == null) {
                    acc = new HintAccumulator();
                    grouped.put(refName, acc);
                }

                HintWeight weight = hint.getWeight();
                // Distance is tested first, so a far ancestor's candidate is cut to 0.1 even for a
                // selected ref. Only near ancestors reach the shelf (0.8), unselected (0.4) and
                // selected (unchanged) cases.
                if (distance >= HintLevel.HIGH.getValue()) {
                    weight = weight.scale(0.1f);
                } else if (distance >= HintLevel.MEDIUM.getValue()) {
                    weight = weight.scale(0.8f);
                } else {
                    if (refName.isShelf()) {
                        weight = weight.scale(0.8f);
                    } else if (!selectedPaths.contains(refName.getName())) {
                        weight = weight.scale(MISSING_SCALE);
                    } else {
                        weight = weight;
                    }
                }

                acc.add(weight);
            }
        }

        // plant all candidates
        for (Map.Entry nameToAcc : (Set<Map.Entry>) grouped.entrySet()) {
            final HintWeight weight = ((HintAccumulator) nameToAcc.getValue()).getTotal();
            // The test is strict: a total of exactly 8 is dropped.
            if (weight.getValue() > MIN_WEIGHT) {
                natHint.addHint(BranchCandidate.create((RefName) nameToAcc.getKey(), scaleWeight(weight)));
            }
        }
    }

    @NotNull
    private HintWeight scaleWeight(HintWeight weight) {
        // Weights up to 16,384 are kept as they are. A weight of 32,768 becomes 32,768/16 + 16,384
        // = 18,432. A weight of 524,288 becomes 524,288/64 + 262,144 = 270,336.
        if (weight.getValue() <= MEDIUM_LIMIT) {
            return weight;
        } else if (weight.getValue() <= LARGE_LIMIT) {
            return weight.scale(MEDIUM_SCALE).plus(MEDIUM_LIMIT);
        } else {
            return weight.scale(LARGE_SCALE).plus(LARGE_LIMIT);
        }
    }

    @Override
    public void visitLine(HintState state, AuthorLine line) {
    }

    @Override
    public void visitChange(HintState state, HistoryStep step) {
    }

    @Override
    public List findAuthors(HintState state, HintLevel level) {
        final NaturalHintState hint = (NaturalHintState) state;
        final List candidates = hint.getHints();

        // With a count below 2, the state's own list is returned, not a copy.
        if (hint.count >= 2) {
            final List recalced = new ArrayList();
            for (BranchCandidate candidate : (List<BranchCandidate>) candidates) {
                // Only depth-0 entries are rescaled: by 0.1 at HIGH or above, 0.8 at MEDIUM or
                // above, and 1.2 otherwise. Candidates at other depths are copied unchanged.
                if (hint.depth == 0) {
                    if (level.getValue() >= HintLevel.HIGH.getValue()) {
                        recalced.add(candidate.scale(0.1f));
                    } else if (level.getValue() >= HintLevel.MEDIUM.getValue()) {
                        recalced.add(candidate.scale(0.8f));
                    } else {
                        recalced.add(candidate.scale(RARE_SCALE));
                    }
                } else {
                    recalced.add(candidate);
                }
            }
            return recalced;
        }

        return candidates;
    }

    @Override
    public HintLevel findStats(HintState state) {
        final NaturalHintState hint = (NaturalHintState) state;
        return hint.hasSelected ? HintLevel.LOW : null;
    }
}
