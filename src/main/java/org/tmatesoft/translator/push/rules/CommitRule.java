package org.tmatesoft.translator.push.rules;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.candidates.Candidate;
import org.tmatesoft.translator.push.candidates.CommitPlan;
import org.tmatesoft.translator.push.planner.RepoData;

/**
 * Decides the plan of a commit outright, before the branch rules run.
 */
public interface CommitRule {

    /**
     * The plan for the candidate, or null to leave it to the branch rules.
     */
    @Nullable
    CommitPlan apply(Candidate candidate, SvnRequest request, RepoData data);
}
