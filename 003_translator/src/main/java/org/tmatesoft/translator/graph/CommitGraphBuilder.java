package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the commit graph of a push: every commit reachable from the Git refs but not from the
 * refs SVN has, plus the SVN commits they start from. Commits are built children first, so each
 * node sees all its children when it is built.
 */
public class CommitGraphBuilder {

    @NotNull
    private final Repository repository;
    @NotNull
    private final RepositoryAccess access;
    @NotNull
    private final List authors;

    public CommitGraphBuilder(@NotNull Repository repository, @NotNull RepositoryAccess access, @NotNull List authors) {
        this.repository = repository;
        this.access = access;
        this.authors = authors;
    }

    /**
     * The graph's commits, newest first; the SVN commits it starts from come last and are
     * finished.
     */
    @NotNull
    public Set<CommitRef> build(@NotNull RefIndex targetIndex, @NotNull RefIndex sourceIndex) throws IOException {
        RevWalk walk = new RevWalk(repository) {
            @Override
            protected RevCommit createCommit(AnyObjectId id) {
                return new CommitGraphNode(id);
            }
        };
        try {
            walk.sort(RevSort.TOPO);
            for (SkipRecord commit : targetIndex.getCommitIds()) {
                walk.markStart(walk.parseCommit(commit.toObjectId()));
            }
            for (SkipRecord commit : sourceIndex.getCommitIds()) {
                walk.markUninteresting(walk.parseCommit(commit.toObjectId()));
            }
            Set<CommitGraphNode> nodes = new LinkedHashSet<CommitGraphNode>();
            for (RevCommit commit : walk) {
                nodes.add((CommitGraphNode) commit);
            }
            Set<CommitGraphNode> boundary = new LinkedHashSet<CommitGraphNode>();
            for (CommitGraphNode node : nodes) {
                for (RevCommit parent : node.getParents()) {
                    if (!nodes.contains(parent)) {
                        walk.parseBody(parent);
                        boundary.add((CommitGraphNode) parent);
                    }
                }
            }
            List<CommitGraphNode> all = new ArrayList<CommitGraphNode>(nodes);
            all.addAll(boundary);
            for (CommitGraphNode node : all) {
                node.addPaths(authors);
                NodeVisitor location = access.resolveNode(node.getCommitId());
                if (location != null) {
                    node.applyVisitor(location);
                } else if (boundary.contains(node)) {
                    node.markSkipped();
                }
            }
            Set<CommitRef> graph = new LinkedHashSet<CommitRef>();
            for (CommitGraphNode node : all) {
                graph.add(node.build(targetIndex, authors));
            }
            return graph;
        } finally {
            walk.release();
        }
    }
}
