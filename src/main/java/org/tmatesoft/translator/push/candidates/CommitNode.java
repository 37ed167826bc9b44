package org.tmatesoft.translator.push.candidates;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.CommitSink;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.graph.traversal.GraphContext;

/**
 * The search as the rules see it: the request, and for each commit the first plan that claimed it.
 */
public class CommitNode implements GraphContext {

    @NotNull
    private final SvnRequest request;
    @NotNull
    private final Map<CommitRef, EvalContext> owners = new HashMap<CommitRef, EvalContext>();

    public CommitNode(@NotNull SvnRequest request) {
        this.request = request;
    }

    public SvnRequest view() {
        return request;
    }

    @Nullable
    public EvalContext ownerOf(CommitRef commit) {
        return owners.get(commit);
    }

    /**
     * A sink that makes the plan the owner of every commit it receives that has no owner yet.
     */
    @NotNull
    public CommitSink claimFor(@NotNull final EvalContext plan) {
        return new CommitSink() {
            public void add(CommitRef commit) {
                if (!owners.containsKey(commit)) {
                    owners.put(commit, plan);
                }
            }
        };
    }
}
