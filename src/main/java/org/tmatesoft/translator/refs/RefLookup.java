/*
 * Pushes Git commits to SVN one commit per pass of a loop. send builds a revision map and the
 * repository access on top of it, then builds the commit graph from the current ref index and the
 * target refIndex. On each pass it asks the planner for one CommitTask, translates it, marks any
 * commit the task skips, and gives translated commits their SVN locations. It then rebuilds the
 * source index before the next pass. MergeStrategy supplies the planner's rule for the merge info
 * a commit carries.
 */
package org.tmatesoft.translator.refs;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.TranslationSpec;
import com.gitsvn.core.git.repository.MergeInfoUpdate;
import com.bridge.core.lib.translation.CancellationHandler;
import com.bridge.core.lib.translation.SectionName;
import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.translation.SearchOrder;
import com.translation.engine.core.errors.OperationException;
import com.translation.engine.core.model.CommitOptions;
import com.translation.engine.core.model.RevisionMap;
import com.translation.engine.core.runtime.EditorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;
import org.tmatesoft.translator.authors.AuthorProvider;
import org.tmatesoft.translator.authors.DateHintProvider;
import org.tmatesoft.translator.authors.NaturalHistoryHints;
import org.tmatesoft.translator.commit.CommitTask;
import org.tmatesoft.translator.commit.CommitTranslator;
import org.tmatesoft.translator.graph.CommitGraphBuilder;
import org.tmatesoft.translator.graph.CommitInfoReader;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.NodeState;
import org.tmatesoft.translator.graph.NodeVisitor;
import org.tmatesoft.translator.graph.RefDiff;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RepositoryAccess;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.lookup.filters.BlockedFilter;
import org.tmatesoft.translator.lookup.filters.CaseClashFilter;
import org.tmatesoft.translator.lookup.filters.FinalFilter;
import org.tmatesoft.translator.lookup.filters.MatchFilter;
import org.tmatesoft.translator.lookup.rules.BranchRule;
import org.tmatesoft.translator.lookup.rules.IndirectRule;
import org.tmatesoft.translator.lookup.rules.ReferenceCollector;
import org.tmatesoft.translator.lookup.rules.SelfReferenceRule;
import org.tmatesoft.translator.lookup.rules.SingleParamRule;
import org.tmatesoft.translator.lookup.rules.WeightRule;
import org.tmatesoft.translator.push.candidates.CommitPlan;
import org.tmatesoft.translator.push.planner.PlanStrategy;
import org.tmatesoft.translator.push.planner.PlannerBuilder;
import org.tmatesoft.translator.push.planner.SendPlanner;
import org.tmatesoft.translator.sync2.MappingCollector;
import org.tmatesoft.translator.sync2.MetadataStorage;
import org.tmatesoft.translator.sync2.ProgressTracker;
import org.tmatesoft.translator.sync2.PushScope;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.sync2.SyncedProperties;
import org.tmatesoft.translator.util.RefRejectedException;

/**
 * Sends the Git commits SVN does not have yet to SVN. It builds the graph of those commits, lets
 * the planner pick the next commit and its branch, commits it to SVN, and goes on until the SVN
 * branches stand where the Git refs do.
 */
public class RefLookup {

    /**
     * The context supplies the spec store, the provider, the Git repository and what the mapping
     * collector builds each index from.
     */
    @NotNull
    private final TranslationContext context;

    /**
     * This is used three ways: as an author source for pedantic hints, as the planner's author
     * mapper, and by the translator.
     */
    private SearchOrder searchOrder;
    /**
     * The collector rebuilds the source index once before the loop and again after every sent
     * commit, so each pass plans against the latest state.
     */
    private MappingCollector mappingCollector;
    private RefIndex refIndex;
    /**
     * When this is null, the metadata storage gets ProgressTracker.NONE and no progress is
     * reported.
     */
    @Nullable
    private PushOperations operations;
    @Nullable
    private Object request;
    /**
     * Hints, the repository access, three rules, the planner settings and the editor factory all
     * read this without a null check, so it must be set before run.
     */
    private RepositoryLayout branchMapping;
    private boolean pedantic;
    private boolean mergeFilesOneByOne;
    private boolean filesDisabled;
    private boolean missingPathAllowed;
    private boolean forceDisabled;
    @Nullable
    private SyncedProperties syncedProperties;
    @Nullable
    private PushScope scope;
    @Nullable
    private SvnAuthenticationManagerFactory authenticationFactory;
    /**
     * This goes to the translator as is; null is allowed.
     */
    @Nullable
    private List translatedRevisions;

    public RefLookup(@NotNull TranslationContext context) {
        this.context = context;
    }

    /**
     * Sends commits until nothing is left to send. Each step must move SVN on: a step that leaves
     * the push where it was ends it with a GraphException. A commit SVN refuses, such as one based
     * on a branch that SVN changed since, rejects the push with SVN's message.
     */
    public void run(@NotNull CancellationHandler cancellation) throws CoreException, RefRejectedException {
        // Only OperationException becomes a rejection. CoreException from planning, including
        // GraphException, passes through unchanged.
        try {
            send(cancellation);
        } catch (OperationException e) {
            throw new RefRejectedException(e, e.getMessage());
        }
    }

    private void send(@NotNull CancellationHandler cancellation) throws CoreException {
        // Only the DEFAULT section is used. Without it the push fails before any Git history is
        // read.
        TranslationSpec spec = context.getSpecStore().findSpec(SectionName.DEFAULT);
        if (spec == null) {
            throw new GraphException("Git repository has no SVN remote configuration");
        }
        final RepositoryProvider provider = context.getProvider(spec);
        // One revision map backs both the repository access and the translator, so both work from
        // the same mapping.
        final RevisionMap revisionMap = new RevisionMap(new MetadataStorage(context,
                operations != null ? operations.getTracker() : ProgressTracker.NONE));
        RepositoryAccess access = revisionMap.asAccess(provider.getUrl(), branchMapping);

        // This is the index as it stands now. It is paired with refIndex in the request and
        // compared with it for the history hints.
        RefIndex source = mappingCollector.buildIndex(context);
        Set<CommitRef> graph;
        try {
            graph = new CommitGraphBuilder(context.getRepository(), access, createAuthors(source)).build(refIndex, source);
        } catch (IOException e) {
            // An IOException while walking Git history is rethrown wrapped in a CoreException.
            throw CoreException.wrap(e);
        }
        SvnRequest pushRequest = new SvnRequest(source, refIndex, graph);
        SendPlanner planner = createPlanner(access);
        CommitTranslator translator = createTranslator(provider);
        translator.setRevisionMap(revisionMap);

        // The commit refs are counted once here, and progress measures how far this count has
        // dropped.
        int total = pushRequest.getCommitRefs().size();
        // The step budget allows two passes per commit and per ref change, plus one. For example,
        // 3 commits and 1 ref change give 2 * (3 + 1) + 1 = 9 passes.
        int steps = 2 * (total + pushRequest.getRefChanges().size()) + 1;
        while (planner.hasPendingWork(pushRequest)) {
            cancellation.checkCancelled();
            // The decrement comes after the comparison, so the check sees the old value. With a
            // budget of 9, passes one to nine run and the tenth throws, even if work is still
            // pending.
            if (steps-- == 0) {
                throw new GraphException("Failed to send Git commits to SVN: no progress after the last change");
            }
            // A null task while work is still pending means the planner found no commit it can
            // send next.
            CommitTask task = planner.buildSendResult(pushRequest);
            if (task == null) {
                throw new GraphException("Failed to send Git commits to SVN: no next commit to send");
            }
            AppLogger.getLogger().info("Sending %s", task.toSummary());
            translator.translate(task);
            // A task may name a revision to skip. Only a match that is a NodeState gets marked; no
            // match, or a match of another kind, is left as it is.
            if (task.getSkipRevision() != null) {
                CommitRef skipped = pushRequest.findCommit(task.getSkipRevision());
                if (skipped instanceof NodeState) {
                    ((NodeState) skipped).markSkipped();
                }
            }
            // Locations are assigned before the index is rebuilt and before the next
            // hasPendingWork check, so the next pass plans against the commits as they now stand.
            locateTranslated(pushRequest, access);
            pushRequest.setSourceIndex(mappingCollector.buildIndex(context));
            if (operations != null) {
                // The count of commits done is derived from what is left: with 5 commits at the
                // start and 2 still in the request, this reports 3 of 5.
                operations.reportProgress(total - pushRequest.getCommitRefs().size(), total);
            }
        }
    }

    /**
     * Gives every commit of the graph that SVN now has its SVN location.
     */
    private void locateTranslated(@NotNull SvnRequest pushRequest, @NotNull RepositoryAccess access) {
        // Every commit ref in the request is looked up on each call, not only the one just sent.
        for (CommitRef commit : pushRequest.getCommitRefs()) {
            NodeVisitor location = access.resolveNode(commit.getCommitId());
            // A null location, or a ref that is not a NodeState, leaves the commit unchanged.
            if (location != null && commit instanceof NodeState) {
                ((NodeState) commit).accept(location);
            }
        }
    }

    /**
     * History hints always; author and date hints only for pedantic branch detection.
     */
    @NotNull
    private List createAuthors(@NotNull RefIndex source) {
        // The graph builder takes this raw list. History hints always come first, built from the
        // difference between the current index and refIndex.
        List authors = new ArrayList();
        authors.add(new NaturalHistoryHints(RefDiff.compare(source, refIndex), branchMapping));
        if (pedantic) {
            authors.add(new AuthorProvider(searchOrder, branchMapping));
            authors.add(new DateHintProvider(branchMapping));
        }
        return authors;
    }

    @NotNull
    private SendPlanner createPlanner(@NotNull RepositoryAccess access) {
        // Each handler list is a fresh ArrayList, so the builder gets lists it can change, and the
        // commit filter list starts empty.
        PlannerBuilder builder = new PlannerBuilder();
        builder.setConfig(new CommitInfoReader(context));
        builder.setRepository(access);
        builder.setAuthorMapper(searchOrder);
        // MergeStrategy decides the merge info that each planned commit carries.
        builder.setStrategy(new MergeStrategy());
        builder.setCommitFilters(new ArrayList());
        // The commit rules are given in this fixed order. IndirectRule and ReferenceCollector are
        // built without the branch mapping.
        builder.setCommitHandlers(new ArrayList(Arrays.asList(new IndirectRule(), new BranchRule(branchMapping),
                new SingleParamRule(branchMapping), new WeightRule(branchMapping), new ReferenceCollector())));
        builder.setPathHandlers(new ArrayList(Collections.singletonList(new SelfReferenceRule())));
        builder.setPropertyHandlers(new ArrayList(Arrays.asList(new BlockedFilter(), new CaseClashFilter(),
                new FinalFilter(), new MatchFilter())));
        builder.setSettings(branchMapping);
        // The authentication factory, which may be null, goes in as the builder's cache.
        builder.setCache(authenticationFactory);
        return builder.createPlanner();
    }

    @NotNull
    private CommitTranslator createTranslator(@NotNull RepositoryProvider provider) {
        EditorFactory editorFactory = new EditorFactory() {
            // The editor context and revision are ignored. Each root is bound by its path alone
            // through the branch mapping, using the SVN root ref prefix.
            public RootInfo create(@NotNull EditorContext editorContext, @NotNull RootInfo root, long revision) {
                return branchMapping.resolveBinding(root.getPath(), RepositoryLayout.SVN_ROOT_REF_PREFIX);
            }
        };
        // Of the four boolean flags, only the fourth depends on configuration: it is true unless
        // forcing was disabled.
        return new CommitTranslator(context, provider, searchOrder, branchMapping, editorFactory,
                true, false, false, !forceDisabled, syncedProperties, authenticationFactory, null,
                translatedRevisions, CommitOptions.DEFAULT);
    }

    /**
     * A merge commit records the SVN branches of its other parents, up to their revisions, as
     * merged.
     */
    private static final class MergeStrategy implements PlanStrategy {
        @Nullable
        public MergeInfoUpdate resolveProperties(@NotNull CommitPlan plan) {
            // The plan's commits are read as the parent list, and their order decides what counts
            // as merged.
            List<CommitRef> parents = plan.commits();
            Map<String, Long> merged = new LinkedHashMap<String, Long>();
            // The loop starts at 1, so the first entry is never recorded as merged; only the
            // entries after it are.
            for (int i = 1; i < parents.size(); i++) {
                NodeVisitor location = parents.get(i).getVisitor();
                // A parent with no visitor has no SVN location yet and adds nothing.
                if (location != null) {
                    // Entries are keyed by branch path in parent order, so if two parents share a
                    // path, the later one's revision wins. For example, a second parent at
                    // /branches/x r12 gives {/branches/x=12}.
                    merged.put(location.getRootInfo().getPath(), location.getRevision());
                }
            }
            // An empty map gives null, so a commit with a single parent, or with no other parent
            // located in SVN, records no merge.
            return merged.isEmpty() ? null : new MergeInfoUpdate(merged);
        }
    }

    public void setSearchOrder(SearchOrder searchOrder) {
        this.searchOrder = searchOrder;
    }

    public void setMappingCollector(MappingCollector mappingCollector) {
        this.mappingCollector = mappingCollector;
    }

    /**
     * The Git refs, mapped to SVN branches, that SVN is to get.
     */
    public void setRefIndex(RefIndex refIndex) {
        this.refIndex = refIndex;
    }

    public void setOperations(@Nullable PushOperations operations) {
        this.operations = operations;
    }

    public void setRequest(@Nullable Object request) {
        this.request = request;
    }

    public void setBranchMapping(RepositoryLayout branchMapping) {
        this.branchMapping = branchMapping;
    }

    public void setPedantic(boolean pedantic) {
        this.pedantic = pedantic;
    }

    public void setMergeFilesOneByOne(boolean mergeFilesOneByOne) {
        this.mergeFilesOneByOne = mergeFilesOneByOne;
    }

    public void setFilesDisabled(boolean filesDisabled) {
        this.filesDisabled = filesDisabled;
    }

    public void setMissingPathAllowed(boolean missingPathAllowed) {
        this.missingPathAllowed = missingPathAllowed;
    }

    public void setForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
    }

    public void setSyncedProperties(@Nullable SyncedProperties syncedProperties) {
        this.syncedProperties = syncedProperties;
    }

    public void setScope(@Nullable PushScope scope) {
        this.scope = scope;
    }

    public void setAuthenticationFactory(@Nullable SvnAuthenticationManagerFactory authenticationFactory) {
        this.authenticationFactory = authenticationFactory;
    }

    /**
     * A list that collects a record of every SVN revision made, or null.
     */
    public void setTranslatedRevisions(@Nullable List translatedRevisions) {
        this.translatedRevisions = translatedRevisions;
    }
}
