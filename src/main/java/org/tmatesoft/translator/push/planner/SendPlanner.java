/*
 * Turns an svn request into a queue of commit tasks and hands them out one per call.
 * buildSendResult first drains the pending store. Only when the store is empty does it plan new
 * work: commits first, or ref changes if no commits are needed. Commit planning gathers
 * candidates, runs a PlanSearch sharing a PushCommitSelector, picks the best plan, and turns it
 * into one commit task plus tasks for the plan's failed branches. hasPendingWork mirrors the same
 * conditions, so callers can loop until it returns false.
 */
package org.tmatesoft.translator.push.planner;

import org.tmatesoft.translator.util.TranslatorException;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.gitsvn.core.git.repository.MergeInfoUpdate;
import com.shared.git.core.util.ResultUnwrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.graph.CommitHeader;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.CommitRef;
import org.tmatesoft.translator.graph.NodeVisitor;
import org.tmatesoft.translator.graph.RefChange;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.Repository2;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.candidates.CommitCandidate;
import org.tmatesoft.translator.push.candidates.CommitPlan;
import org.tmatesoft.translator.push.candidates.PlanSearch;
import org.tmatesoft.translator.commit.CommitRange;
import org.tmatesoft.translator.commit.CommitTask;
import org.tmatesoft.translator.commit.CreateMode;
import org.tmatesoft.translator.commit.ReferenceCommand;
import org.tmatesoft.translator.commit.ReferenceModification;
import org.tmatesoft.translator.sync2.RepositoryLayout;

public class SendPlanner {

    private final PlannerContext context;
    private final PendingStore store;

    SendPlanner(PlannerContext context) {
        this.context = context;
        this.store = new PendingStore();
    }

    /**
     * True while queued tasks remain or while the request still asks for commits or refs; it does
     * not check whether planning would actually find anything.
     */
    public boolean hasPendingWork(SvnRequest request) {
        if (!store.isEmpty())
            return true;

        return request.needsCommits() || request.needsRefs();
    }

    /**
     * Queued tasks take priority, so the request's needs are re-examined only once the store is
     * empty. Null is returned when nothing is queued and nothing is needed.
     */
    public CommitTask buildSendResult(SvnRequest request) {
        if (!store.isEmpty())
            return store.take();

        if (request.needsCommits()) {
            List pending = findNextCommits(request);
            // buildCommits always adds the commit task, so this list holds at least one entry on
            // this path.
            ResultUnwrapper.check(!pending.isEmpty(), "Failed to find next git commit to send to svn");

            store.put(pending);
            return store.take();
        }

        if (request.needsRefs()) {
            List pending = buildSkippedEntries(request);
            ResultUnwrapper.check(!pending.isEmpty(), "Failed to find git branch or tag modification to send to svn");

            store.put(pending);
            return store.take();
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private List<CommitTask> findNextCommits(SvnRequest request) {
        Set<CommitCandidate> candidates = collectCommitInfos(request);

        // The selector instance is shared with the search, so any state it gathers there is
        // available when selectBest is called afterwards.
        CommitSelector selector = new PushCommitSelector(candidates);

        PlanSearch search = new PlanSearch(candidates, request, context, selector, getOptions());
        Set<CommitPlan> plans = search.search();

        CommitPlan plan = selector.selectBest(plans);
        ResultUnwrapper.check(plan.isValid());

        return buildCommits(request, plan);
    }

    private RepositoryLayout getOptions() {
        return context.getSettings();
    }

    @SuppressWarnings("unchecked")
    private List<CommitTask> buildCommits(SvnRequest request, CommitPlan plan) {
        // The list holds the commit task first, followed by any branch tasks, and is put into the
        // store in that order.
        List<CommitTask> result = new ArrayList<CommitTask>();

        CommitTask doneCommit = buildCommitEntry(request, plan);
        result.add(doneCommit);

        List<CommitTask> branches = buildBranchEntries(request, plan);
        result.addAll(branches);

        return result;
    }

    private Set<CommitCandidate> collectCommitInfos(SvnRequest request) {
        Set<CommitRef> commits = request.getCommitRefs();
        // LinkedHashSet keeps the request's commit order, which decides ties in the selectors'
        // iteration. context.loadData runs on the set before it is returned read-only.
        Set<CommitCandidate> candidates = new LinkedHashSet<CommitCandidate>(commits.size());

        for (CommitRef commit : commits) {
            CommitInfo info = context.findFileData(commit);
            // Refs already sitting at this commit in the target index travel with the candidate.
            Set<RefName> refs = request.getTargetIndex().getRefsAt(commit.getCommitId());
            candidates.add(new CommitCandidate(commit, info, refs));
        }

        context.loadData(candidates);

        return Collections.unmodifiableSet(candidates);
    }

    private CommitTask buildCommitEntry(SvnRequest request, CommitPlan plan) {
        CommitInfo info = plan.getInfo();

        String message = info.getMessage();
        Date time = info.getDate();

        PersonIdent person = info.getPerson();
        AppLogger.getLogger().info("Fetching short name for a '%s'", person);

        // A missing person leaves the committer name null instead of asking the context for a
        // short name.
        String committer = person == null ? null : context.getShortName(person);
        AppLogger.getLogger().info("Short name fetched: '%s'", committer);

        PersonIdent author = info.getAuthor();
        PersonIdent initiator = info.getCommitter();

        SkipRecord projectId = plan.getCommitId();
        List<ReferenceCommand> commands;
        SkipRecord skippedCommit;

        // A skipped plan yields a task with no ref commands and records its commit id as skipped.
        // Otherwise the commands come from buildChanges and no skip id is set.
        if (plan.isSkipped()) {
            commands = Collections.emptyList();
            skippedCommit = plan.getCommitId();
        } else {
            commands = buildChanges(request, plan);
            skippedCommit = null;
        }

        CommitHeader header = new CommitHeader(message, committer, time);
        Repository2 repo = new Repository2(author, initiator, message, projectId);

        return new CommitTask(header, repo, commands, skippedCommit);
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    private List<CommitTask> buildBranchEntries(SvnRequest request, CommitPlan plan) {
        // With no failed branches there is nothing to add, and the commit task stands alone.
        Set<RefName> failedBranches = plan.getFailedBranches();
        if (failedBranches.isEmpty())
            return Collections.emptyList();

        // For a skipped plan, any failed branch is an error. The TranslatorException lists each
        // branch name on a tab-indented line, followed by the skipped commit id. @SneakyThrows
        // lets it propagate without a throws clause.
        if (plan.isSkipped()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Failed to process following branches:\n");

            for (RefName refName : failedBranches) {
                buffer.append('\t').append(refName.getName()).append('\n');
            }

            SkipRecord commitId = plan.getCommitId();
            buffer.append("commit ").append(commitId).append(" is skipped");
            throw new TranslatorException(buffer.toString());
        }

        int expectedSize = failedBranches.size();
        List<CommitTask> branchCommands = new ArrayList<CommitTask>(expectedSize);

        BranchTaskBuilder node = new BranchTaskBuilder(request, context, context);
        CommitTask branchCommand;
        // Null results from buildBranchEntry are dropped, so the list may be shorter than the
        // branch set.
        for (RefName ref : failedBranches) {
            branchCommand = node.buildBranchEntry(ref, plan);
            if (branchCommand != null)
                branchCommands.add(branchCommand);
        }

        return branchCommands;
    }

    /**
     * Формирует набор задач для svn на основе коммита и данных из svn-а.
     * В результате возвращает список команд, каждая из которых описывает
     * изменения в какой-то одной ветке.
     *
     * @param request  текущий запрос
     * @param plan     план синхронизации коммита
     * @return изменения в ветках текущего коммита для svn
     */
    @SuppressWarnings("unchecked")
    private List<ReferenceCommand> buildChanges(@NotNull SvnRequest request, @NotNull CommitPlan plan) {
        // The main command is computed first because the dependent commands are checked against
        // it, so they skip a branch the main command replaces.
        ReferenceCommand mainCommand = computeTreeChanges(request, plan);
        List<ReferenceCommand> additionalCommands = collectDependentChanges(request, plan, mainCommand);

        List<ReferenceCommand> commands = new ArrayList<ReferenceCommand>(additionalCommands.size() + 1);
        commands.add(mainCommand);
        commands.addAll(additionalCommands);

        return commands;
    }

    @NotNull
    @SneakyThrows
    private ReferenceCommand computeTreeChanges(@NotNull SvnRequest request, @NotNull CommitPlan plan) {
        SkipRecord commitId = plan.getCommitId();

        RefName refName = plan.getRefName();
        if (refName == null)
            // наш коммит не относится ни к одной ветке
            throw new TranslatorException("Failed to detect tree changes for skipped commit " + commitId);

        CommitRef parentCommit = plan.getParent();
        RefIndex sourceIndex = request.getSourceIndex();

        // If the parent already carries this ref in the source index, the change is a diff from
        // parent to commit. Otherwise the ref is created from the parent's tree and then merged
        // with any existing source change for the ref. With no parent, the ref is created from
        // scratch and merged the same way.
        if (parentCommit != null) {
            SkipRecord parentId = parentCommit.getCommitId();
            // A skipped parent aborts planning with a TranslatorException naming both ids.
            if (parentCommit.isSkipped())
                throw new TranslatorException("Failed to detect tree changes for commit " + commitId
                        + ": its parent " + parentId
                        + " is skipped");

            NodeVisitor visitor = ResultUnwrapper.check(parentCommit.getVisitor());
            RootInfo rootInfo = visitor.getRootInfo();

            Set<RefName> sourceRefs = sourceIndex.getRefsAt(parentId);
            if (sourceRefs.contains(refName))
                return createChangeBetween(refName, commitId, parentId, loadProperties(plan));

            ReferenceCommand create = createModifiedChange(refName, commitId, parentCommit, parentId, rootInfo, loadProperties(plan));
            return mergeWithExisting(request, refName, create);
        }

        return mergeWithExisting(request, refName, createInitialChange(refName, commitId, loadProperties(plan)));
    }

    @NotNull
    private ReferenceCommand mergeWithExisting(@NotNull SvnRequest request, @NotNull RefName refName, @NotNull ReferenceCommand command) {
        // A merge happens only when the ref already sits somewhere in the source index; the merged
        // result is passed through ResultUnwrapper.check.
        ReferenceCommand sourceCommand = findExistingChange(request, refName);
        if (sourceCommand == null)
            return command;

        return ResultUnwrapper.check(sourceCommand.merge(command));
    }

    @Nullable
    private ReferenceCommand findExistingChange(@NotNull SvnRequest request, @NotNull RefName refName) {
        RefIndex sourceIndex = request.getSourceIndex();
        Set<SkipRecord> commits = sourceIndex.getCommitIds();

        // Returns a branch command for the first commit, in index iteration order, that holds the
        // ref.
        for (SkipRecord commitId : commits) {
            Set<RefName> refs = sourceIndex.getRefsAt(commitId);
            if (refs.contains(refName))
                return createChangeForNode(refName, commitId, request);
        }

        return null;
    }

    private ReferenceCommand createChangeBetween(@NotNull RefName refName,
                                                 @NotNull SkipRecord commitId,
                                                 @NotNull SkipRecord parentId,
                                                 @Nullable MergeInfoUpdate mergeInfo) {
        return ReferenceCommand.createWithMergeInfo(ReferenceModification.between(parentId, commitId),
                refName, new CommitRange(parentId, commitId), mergeInfo);
    }

    private ReferenceCommand createModifiedChange(@NotNull RefName refName,
                                                  @NotNull SkipRecord commitId,
                                                  @NotNull CommitRef parentCommit,
                                                  SkipRecord parentId,
                                                  @NotNull RootInfo rootInfo,
                                                  @Nullable MergeInfoUpdate mergeInfo) {
        // Creates the ref at the commit from the parent's root info and visitor revision. It then
        // merges in a content change whose range runs from the parent to the commit.
        ReferenceCommand command = ReferenceCommand.createForCommit(ReferenceModification.forCreate(commitId), refName,
                rootInfo, parentCommit.getVisitor().getRevision());

        ReferenceCommand modification = ReferenceCommand.createWithMergeInfo(ReferenceModification.between(commitId, commitId),
                refName, new CommitRange(parentId, commitId), mergeInfo);

        return command.merge(modification);
    }

    private ReferenceCommand createInitialChange(@NotNull RefName refName,
                                                 @NotNull SkipRecord commitId,
                                                 @Nullable MergeInfoUpdate mergeInfo) {
        // There is no parent here, so no root info is given, the revision is -1, and the content
        // range covers the target commit alone.
        ReferenceCommand command = ReferenceCommand.createForCommit(ReferenceModification.forCreate(commitId), refName,
                null, -1L);

        ReferenceCommand modification = ReferenceCommand.createWithMergeInfo(ReferenceModification.between(commitId, commitId),
                refName, CommitRange.ofTarget(commitId), mergeInfo);

        return command.merge(modification);
    }

    /**
     * Unlike createChangeForNode, this never creates a branch for a commit with one or more
     * parents; only parentless commits fall through to the target-index check.
     */
    private ReferenceCommand createChangeForEntry(@NotNull RefName refName,
                                                  @NotNull CommitRef commit,
                                                  @NotNull SvnRequest request) {
        CreateMode createMode = resolveCreateModeForEntry(commit, request);
        SkipRecord commitId = commit.getCommitId();

        return ReferenceCommand.createForBranch(ReferenceModification.withCreateMode(commitId, createMode), refName);
    }

    private ReferenceCommand createChangeForNode(@NotNull RefName refName,
                                                 @NotNull SkipRecord commitId,
                                                 @NotNull SvnRequest request) {
        CreateMode createMode = resolveCreateMode(commitId, request);
        return ReferenceCommand.createForBranch(ReferenceModification.withCreateMode(commitId, createMode), refName);
    }

    private CreateMode resolveCreateModeForEntry(@NotNull CommitRef commit, @NotNull SvnRequest request) {
        // если у нашего узла есть хотя бы один родитель, ветку не создаём
        int parentCount = commit.getParentCount();
        if (parentCount > 0)
            return CreateMode.NOT_CREATE;
        return resolveCreateMode(commit.getCommitId(), request);
    }

    private CreateMode resolveCreateMode(@NotNull SkipRecord commitId, @NotNull SvnRequest request) {
        // если на этом узле в таргете уже есть ветки, ветку не создаём
        RefIndex targetIndex = request.getTargetIndex();

        Set<RefName> targetRefs = targetIndex.getRefsAt(commitId);
        CreateMode createMode;
        // For example, two target refs at the commit give NOT_CREATE, and none give CREATE.
        if (targetRefs.size() > 0)
            createMode = CreateMode.NOT_CREATE;
        else
            createMode = CreateMode.CREATE;

        return createMode;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    private List<ReferenceCommand> collectDependentChanges(@NotNull SvnRequest request,
                                                           @NotNull CommitPlan plan,
                                                           ReferenceCommand sourceCommand) {
        List<CommitRef> commits = plan.getChanges();
        List<ReferenceCommand> commands = new ArrayList<ReferenceCommand>();

        for (CommitRef commit : commits) {
            // Each commit in the plan's change list adds commands for the source refs at it, and
            // the commands accumulate in one list across all commits.
            commands = appendChanges(commands, request, commit, sourceCommand);
        }

        return commands;
    }

    @NotNull
    private List<ReferenceCommand> appendChanges(@NotNull List<ReferenceCommand> commands,
                                                 @NotNull SvnRequest request,
                                                 @NotNull CommitRef commit,
                                                 ReferenceCommand sourceCommand) {
        RefIndex sourceIndex = request.getSourceIndex();
        RefIndex targetIndex = request.getTargetIndex();

        ReferenceCommand change;
        Set<RefName> sourceRefs = sourceIndex.getRefsAt(commit.getCommitId());
        Set<RefName> targetRefs = targetIndex.getRefsAt(commit.getCommitId());

        for (RefName refName : sourceRefs) {
            if (targetRefs.contains(refName))
                // в таргете эта ветка уже стоит на этом коммите
                continue;

            if (sourceCommand.getBranchModification().getChangeType() == ChangeType.REPLACEMENT
                    && sourceCommand.getBranch().equals(refName))
                // эту ветку только что заменила основная команда
                continue;

            if (!isUnknownChange(request, refName))
                // ветка уже встречается в таргете
                continue;

            change = createChangeForEntry(refName, commit, request);
            commands.add(change);
        }

        return commands;
    }

    /**
     * Scans every ref at every target commit. The result is true only when the ref appears nowhere
     * in the target index, so a ref present at any other commit gets no command.
     */
    private boolean isUnknownChange(@NotNull SvnRequest request, @NotNull RefName refName) {
        RefIndex targetIndex = request.getTargetIndex();
        Set<SkipRecord> commitIds = targetIndex.getCommitIds();

        for (SkipRecord commitId : commitIds) {
            Set<RefName> refs = targetIndex.getRefsAt(commitId);

            for (RefName targetRef : refs) {
                if (targetRef.equals(refName))
                    return false;
            }
        }

        return true;
    }

    private List<CommitTask> buildSkippedEntries(@NotNull SvnRequest request) {
        // Builds one task per ref change, in the map's iteration order. Unlike buildBranchEntries,
        // every result is added without a null check.
        List<CommitTask> result = new ArrayList<CommitTask>(request.getRefChanges().size());
        BranchTaskBuilder uselessNode = new BranchTaskBuilder(request, context, context);

        CommitTask skippedCommand;
        for (Map.Entry<RefName, RefChange> entry : request.getRefChanges().entrySet()) {
            skippedCommand = uselessNode.buildRefEntry(entry.getKey(), entry.getValue().getOldId(), entry.getValue().getNewId());
            result.add(skippedCommand);
        }

        return result;
    }

    @Nullable
    private MergeInfoUpdate loadProperties(@NotNull CommitPlan plan) {
        // Merge info comes from the context's strategy for this plan and may be null. It is
        // resolved again each time a command is built.
        return context.getStrategy().resolveProperties(plan);
    }

}
