package org.tmatesoft.translator.push.planner;

import com.bridge.core.lib.model.SkipRecord;

import java.util.Collections;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.commit.CommitTask;
import org.tmatesoft.translator.commit.CreateMode;
import org.tmatesoft.translator.commit.ReferenceCommand;
import org.tmatesoft.translator.commit.ReferenceModification;
import org.tmatesoft.translator.graph.ChangeSource;
import org.tmatesoft.translator.graph.CommitHeader;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.NodeVisitor;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.Repository2;
import org.tmatesoft.translator.graph.RepositoryAccess;
import org.tmatesoft.translator.graph.SvnRequest;
import org.tmatesoft.translator.push.candidates.CommitPlan;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Builds the tasks that only move SVN branches: a branch created at, moved to or deleted from a
 * commit SVN already has.
 */
public class BranchTaskBuilder {

    @NotNull
    private final SvnRequest request;
    @NotNull
    private final ChangeSource changes;
    @NotNull
    private final RepositoryAccess repository;

    public BranchTaskBuilder(@NotNull SvnRequest request, @NotNull ChangeSource changes, @NotNull RepositoryAccess repository) {
        this.request = request;
        this.changes = changes;
        this.repository = repository;
    }

    /**
     * A task for a Git ref that points at the plan's commit but is not the plan's branch. It gives
     * null when SVN already has the ref there, or when the commit has no SVN location yet: then
     * the ref is updated with the other ref changes once all commits are sent.
     */
    @Nullable
    public CommitTask buildBranchEntry(@NotNull RefName ref, @NotNull CommitPlan plan) {
        if (request.getSourceIndex().getRefs(plan.getCommitId()).contains(ref) || repository.resolveNode(plan.getCommitId()) == null) {
            return null;
        }
        SkipRecord oldId = request.findSourceCommit(ref);
        return buildRefEntry(ref, oldId, plan.getCommitId());
    }

    /**
     * A task that moves the ref from oldId to newId, either of which may be null: null newId
     * deletes the SVN branch, null oldId creates it as a copy of newId's SVN location, both
     * replace it.
     */
    @NotNull
    @SneakyThrows
    public CommitTask buildRefEntry(@NotNull RefName ref, @Nullable SkipRecord oldId, @Nullable SkipRecord newId) {
        ReferenceCommand command = null;
        if (oldId != null) {
            command = ReferenceCommand.createForBranch(ReferenceModification.withCreateMode(oldId, CreateMode.NOT_CREATE), ref);
        }
        CommitInfo info;
        String message;
        if (newId != null) {
            NodeVisitor location = repository.resolveNode(newId);
            if (location == null) {
                throw new TranslatorException("Failed to find SVN revision of commit " + newId + " for " + ref.describe());
            }
            ReferenceCommand creation = ReferenceCommand.createForCommit(ReferenceModification.forCreate(newId), ref,
                    location.getRootInfo(), location.getRevision());
            command = command == null ? creation : command.merge(creation);
            info = changes.findNodeData(newId);
            message = (oldId == null ? "Create " : "Move ") + ref.describe() + " at " + newId;
        } else {
            info = changes.findNodeData(oldId);
            message = "Delete " + ref.describe();
        }
        if (command == null) {
            throw new TranslatorException("Failed to build the update of " + ref.describe());
        }
        CommitHeader header = new CommitHeader(message, null, info.getDate());
        Repository2 repo = new Repository2(info.getAuthor(), info.getCommitter(), message, newId);
        return new CommitTask(header, repo, Collections.singletonList(command), null);
    }
}
