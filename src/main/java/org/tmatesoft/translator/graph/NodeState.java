package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the planner keeps of one commit after CommitGraphNode.build: the paths that meet at it,
 * its metadata and, once it is in SVN, its SVN location.
 */
public class NodeState implements CommitRef {

    @NotNull
    private final SkipRecord commitId;
    @NotNull
    private Set incomingPaths;
    @NotNull
    private List outgoingPaths;
    @Nullable
    private CommitInfo info;
    @Nullable
    private NodeVisitor visitor;
    private boolean finished;

    public NodeState(@NotNull SkipRecord commitId) {
        this.commitId = commitId;
        this.incomingPaths = new LinkedHashSet();
        this.outgoingPaths = new ArrayList();
    }

    @NotNull
    public SkipRecord getCommitId() {
        return commitId;
    }

    void setInfo(@Nullable CommitInfo info) {
        this.info = info;
    }

    @Nullable
    public CommitInfo getCachedInfo() {
        return info;
    }

    /**
     * Records where the commit was translated to, which makes the node finished.
     */
    public void accept(@NotNull NodeVisitor visitor) {
        this.visitor = visitor;
        this.finished = true;
    }

    /**
     * Marks a commit that is in SVN without a location of its own.
     */
    public void markSkipped() {
        this.finished = true;
    }

    @Nullable
    public NodeVisitor getVisitor() {
        return visitor;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSkipped() {
        return finished && visitor == null;
    }

    public boolean isFinal() {
        return finished;
    }

    /**
     * Paths that end here, passed down by the children.
     */
    @NotNull
    Set getIncomingPaths() {
        return incomingPaths;
    }

    @NotNull
    public Set getIncomingContexts() {
        return incomingPaths;
    }

    /**
     * Paths that start here, or pass through here, towards the parents.
     */
    @NotNull
    List getOutgoingPaths() {
        return outgoingPaths;
    }

    @NotNull
    public Set getLinkedChanges() {
        return incomingPaths;
    }

    @NotNull
    public List getChanges() {
        return outgoingPaths;
    }

    public int getParentCount() {
        return outgoingPaths.size();
    }

    /**
     * The commit before this one on each incoming path.
     */
    @NotNull
    public List<CommitRef> children() {
        List<CommitRef> children = new ArrayList<CommitRef>();
        for (ChangeContext path : (Set<ChangeContext>) incomingPaths) {
            List nodes = path.getNodes();
            int index = nodes.indexOf(this);
            if (index > 0) {
                children.add((CommitRef) nodes.get(index - 1));
            }
        }
        return children;
    }

    /**
     * Called once the node's paths are built; the sets stop changing.
     */
    void complete() {
        incomingPaths = Collections.unmodifiableSet(incomingPaths);
        outgoingPaths = Collections.unmodifiableList(outgoingPaths);
    }

    public String toString() {
        return String.valueOf(commitId);
    }
}
