/*
 * Links each change to the commit it matches and weights the refs indexed for that commit, with
 * the change's position in the change list setting the scale. Apply walks every change and adds
 * scaled candidates for the refs of the matched commit, plus its layout ref. It then registers a
 * callback that hands all context commits to the sink. Evaluate walks the same list but stops at
 * the first matching change that proves the ref through the forward index, the owner context, the
 * reverse index or the layout.
 */
package org.tmatesoft.translator.lookup.rules;

import com.bridge.core.lib.model.RootInfo;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.NodeVisitor;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.authors.HintLevel;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.graph.traversal.ApplyCallback;
import org.tmatesoft.translator.graph.traversal.ApplyContext;
import org.tmatesoft.translator.graph.traversal.CommitSink;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.graph.traversal.GraphContext;
import org.tmatesoft.translator.sync2.RepositoryLayout;

/**
 * Rule that weights the refs found for the commits matched by each change. The first change weighs by its hint level
 * when that level reaches {@link HintLevel#THRESHOLD} and fully otherwise; later changes use half weight. The ref that
 * {@link RepositoryLayout#findEntryByName(String)} maps for a commit's root path gets the match weight.
 */
public class WeightRule implements Rule {
    /**
     * Scale for every change after the first in the list.
     */
    private static final float HALF_WEIGHT = 0.5f;

    @NotNull
    private final RepositoryLayout context;


    public WeightRule(@NotNull RepositoryLayout context) {
        this.context = context;
    }


    @Override
    public void apply(ApplyContext f, SvnRequest traverseContext) {
        // index is the position in the change list and is incremented for unmatched changes too,
        // so it tracks position rather than the number of matches.
        int index = 0;
        for (ChangeContext changeContext : f.changeList()) {
            CommitRef match = f.commit().matchFor(changeContext);
            if (match == null) {
                index++;
                continue;
            }
            addWeighted(f, traverseContext.index().refsFor(match.ref()), changeContext.level(), index);
            NodeVisitor visitor = match.visitor();
            if (visitor != null) {
                RootInfo info = visitor.root();
                RefName body = context.findEntryByName(info.getPath());
                if (body != null) {
                    f.addCandidate(BranchCandidate.of(body, HintWeight.MATCH));
                }
            }
            index++;
        }
        // The callback adds every commit of the context to the sink, not only the matched ones.
        f.addCallback(new ApplyCallback() {
            @Override
            public void run(CommitSink sink) {
                for(CommitRef commit: f.commits()){
                    sink.add(commit);
                }
            }
        });
    }

    private void addWeighted(ApplyContext f, Set refs, HintLevel level, int iteration) {
        float weight = weightFor(level, iteration);
        Set<RefName> candidates = refs;
        for (RefName candidate : candidates) {
            HintWeight bucket;
            if (candidate.isShelf()) {
                bucket = HintWeight.SHELF_WEIGHT.scaled(weight);
            } else if (candidate.isBranch()) {
                bucket = HintWeight.BRANCH_WEIGHT.scaled(weight);
            } else {
                // Refs that are neither shelf nor branch are still added, with the NONE weight.
                bucket = HintWeight.NONE;
            }
            f.addCandidate(BranchCandidate.of(candidate, bucket));
        }
    }

    /**
     * Example: the change at position 0 with a level at or above THRESHOLD scales by
     * level.weight(); at position 0 below THRESHOLD it gets 1.0; at position 2 it gets 0.5
     * whatever its level.
     */
    private float weightFor(HintLevel level, int levelI) {
        if (levelI == 0 && level.level() >= HintLevel.THRESHOLD.level()) {
            return level.weight();
        }
        return levelI != 0 ? HALF_WEIGHT : 1.0f;
    }

    @NotNull
    @Override
    public HintWeight evaluate(EvalContext evalCtx, GraphContext view) {
        CommitRef commit = evalCtx.target();
        if (commit == null) {
            return HintWeight.NONE;
        }
        RefName ref = evalCtx.ref();
        // Tags score NONE before any change is examined.
        if (ref == null || ref.isTag()) {
            return HintWeight.NONE;
        }
        int index=0;
        for (ChangeContext change : evalCtx.changeList()) {
            // Example: with changes [A, B] where only B matches, B is scored at index 1 and so
            // with 0.5.
            if (!change.matches(commit)) {
                index++;
                continue;
            }
            float value = weightFor(change.level(), index);
            if (view.view().index().refsFor(commit.ref()).contains(ref)) {
                if (ref.isShelf()) {
                    return HintWeight.SHELF_WEIGHT.scaled(value);
                }
                return HintWeight.BRANCH_WEIGHT.scaled(value);
            }
            // The owner context's ref counts as evidence only when the ref is absent from the
            // forward index entry.
            EvalContext parentContext = view.ownerOf(commit);
            if(parentContext!=null){
                if(ref.equals(parentContext.ref())){
                    if (ref.isShelf()) {
                        return HintWeight.SHELF_WEIGHT.scaled(value);
                    }
                    return HintWeight.BRANCH_WEIGHT.scaled(value);
                }
            }
            if(view.view().reverseIndex().refsFor(commit.ref()).contains(ref)){
                if (ref.isShelf()) {
                    return HintWeight.SHELF_WEIGHT.scaled(value);
                }
                return HintWeight.BRANCH_WEIGHT.scaled(value);
            }
            NodeVisitor visitor = commit.visitor();
            if (visitor != null) {
                RootInfo info = visitor.root();
                if (ref.equals(context.findEntryByName(info.getPath()))) {
                    return HintWeight.MATCH.scaled(value);
                }
            }
            // A matching change that proves nothing falls through to the next change rather than
            // returning NONE.
            index++;
        }
        return HintWeight.NONE;
    }
}
