/*
 * Gives the push planner one place to reach everything the builder collected. Commit data goes
 * through a RepoData built from the builder's config. Author names go to authorMapper and node
 * lookups go to repository. Plans are chosen by asking the commit rules in list order, each rule
 * reading the same RepoData. Candidates are passed through the handler lists, and their
 * evaluations are summed into a HintWeight. Every list field holds the same object the builder
 * had, not a copy.
 */
package org.tmatesoft.translator.push.planner;

import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.SearchOrder;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ChangeSource;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.NodeVisitor;
import org.tmatesoft.translator.graph.RepositoryAccess;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.graph.traversal.EvalContext;
import org.tmatesoft.translator.push.candidates.Candidate;
import org.tmatesoft.translator.push.candidates.CommitCandidate;
import org.tmatesoft.translator.push.candidates.CommitNode;
import org.tmatesoft.translator.push.candidates.CommitPlan;
import org.tmatesoft.translator.lookup.filters.Filter;
import org.tmatesoft.translator.lookup.rules.Rule;
import org.tmatesoft.translator.push.rules.CommitRule;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;

/**
 * A single object serves as author mapper, change source, repository access and plan filter. It
 * delegates each role to a builder-supplied collaborator, which is why SendPlanner can pass it
 * twice to BranchTaskBuilder.
 */
public class PlannerContext implements SearchOrder, ChangeSource, RepositoryAccess, Filter {

    private final RepoData repoData;
    private final RepositoryAccess repository;
    private final SearchOrder authorMapper;
    private final PlanStrategy strategy;
    private final List commitFilters;
    private final List commitHandlers;
    private final List pathHandlers;
    /**
     * Holds the builder's property handlers, which accepts() uses as Filter checks.
     */
    private final List checks;
    private final RepositoryLayout settings;
    private final SvnAuthenticationManagerFactory cache;

    PlannerContext(PlannerBuilder builder) {
        // The RepoData is created here, once per context, from the builder's config. It is the
        // object that loadData fills and that findCommitPlan hands to every CommitRule, so rules
        // see the data the planner loaded.
        this.repoData = new RepoData(builder.getConfig());
        this.repository = builder.getRepository();
        this.authorMapper = builder.getAuthorMapper();
        this.strategy = builder.getStrategy();
        this.commitFilters = builder.getCommitFilters();
        this.commitHandlers = builder.getCommitHandlers();
        this.pathHandlers = builder.getPathHandlers();
        this.checks = builder.getPropertyHandlers();
        // Repository and cache are the only fields the builder does not check before building a
        // context, so either one may be null here.
        this.settings = builder.getSettings();
        this.cache = builder.getCache();
    }

    public PlanStrategy getStrategy() {
        return strategy;
    }

    public List getCommitHandlers() {
        return commitHandlers;
    }

    public List getPathHandlers() {
        return pathHandlers;
    }

    public @NotNull CommitInfo findFileData(CommitRef commit) {
        return repoData.findFileData(commit);
    }

    public @NotNull CommitInfo findNodeData(SkipRecord node) {
        return repoData.findNodeData(node);
    }

    /**
     * SendPlanner calls this once per candidate set, after building every candidate with
     * findFileData.
     */
    public void loadData(Set commits) {
        repoData.loadData(commits);
    }

    /**
     * The person must be non-null. SendPlanner checks for null before calling and otherwise leaves
     * the committer name null.
     */
    public String getShortName(@NotNull PersonIdent person) {
        return authorMapper.getShortName(person);
    }

    public PersonIdent getPersonIdent(@Nullable String shortName, @NotNull String strTime, @NotNull Date date) {
        return authorMapper.getPersonIdent(shortName, strTime, date);
    }

    /**
     * Every check must accept. Evaluation stops at the first rejection, and an empty list accepts
     * every plan.
     */
    public boolean accept(@NotNull EvalContext plan, SvnRequest request) {
        for (Filter check : (List<Filter>) checks)
            if (!check.accept(plan, request))
                return false;
        return true;
    }

    public NodeVisitor resolveNode(SkipRecord nodeId) {
        // This is the only use of repository. If the builder never set it, this call dereferences
        // null.
        return repository.resolveNode(nodeId);
    }

    /**
     * List order is priority: the first rule that returns a plan wins. Returns null when no rule
     * matches.
     */
    public CommitPlan findCommitPlan(Candidate candidate, SvnRequest request) {
        for (CommitRule rule : (List<CommitRule>) commitFilters) {
            // Each rule receives the shared repoData rather than this context, so it reads commit
            // data but not the handler lists. For example, with rules [R1, R2] where R1 returns
            // null, R2's plan is returned.
            CommitPlan plan = rule.apply(candidate, request, repoData);
            if (plan != null)
                return plan;
        }

        return null;
    }

    /**
     * Commit handlers run before path handlers, and each handler sees every candidate.
     */
    public void notifyHandlers(CommitCandidate candidate, SvnRequest request) {
        for (Rule handler : (List<Rule>) commitHandlers)
            handler.apply(candidate, request);

        for (Rule handler : (List<Rule>) pathHandlers)
            handler.apply(candidate, request);
    }

    /**
     * Sums the results of commitHandlers.
     */
    public HintWeight collectPathResults(CommitPlan plan, CommitNode node) {
        // A new accumulator is made on each call, so nothing is carried between calls. An empty
        // handler list yields the result of an accumulator that was never given a value.
        HintAccumulator accumulator = new HintAccumulator();
        for (Rule handler : (List<Rule>) commitHandlers)
            accumulator.add(handler.evaluate(plan, node));
        return accumulator.result();
    }

    /**
     * Sums the results of pathHandlers.
     */
    public HintWeight collectPropertyResults(CommitPlan plan, CommitNode node) {
        HintAccumulator accumulator = new HintAccumulator();
        // The same kind of HintWeight sum is built here, but over the other list, so handler order
        // matters only if add depends on order.
        for (Rule handler : (List<Rule>) pathHandlers)
            accumulator.add(handler.evaluate(plan, node));
        return accumulator.result();
    }

    public RepositoryLayout getSettings() {
        return settings;
    }

    public SvnAuthenticationManagerFactory getCache() {
        return cache;
    }
}
