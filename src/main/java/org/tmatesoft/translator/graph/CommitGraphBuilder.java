/*
 * Each call to build creates its own JGit RevWalk whose commits are all CommitGraphNode objects
 * and collects the commits that lie between the two ref indexes. It then adds their outside
 * parents as a boundary and gives every node its paths and any location the RepositoryAccess
 * resolves. Finally it builds the CommitRef set. The context constructor takes the project URL
 * from the DEFAULT spec and wraps the metadata storage as that access.
 */
package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.SectionName;
import com.bridge.core.lib.translation.TranslationContext;
import com.translation.engine.core.model.RevisionMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync2.MetadataStorage;
import org.tmatesoft.translator.sync2.ProgressTracker;
import org.tmatesoft.translator.sync2.RepositoryLayout;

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
     * A builder without branch hints that finds SVN locations in the repository's metadata notes.
     */
    public CommitGraphBuilder(@NotNull TranslationContext context, @NotNull RepositoryLayout layout) {
        // A RevisionMap over metadata storage with no progress tracking becomes the access that
        // build queries for each commit id; no author list is passed.
        this(context.getRepository(), new RevisionMap(new MetadataStorage(context, ProgressTracker.NONE))
                .asAccess(getProjectUrl(context), layout), Collections.emptyList());
    }

    @NotNull
    @SneakyThrows
    private static RepoLocation getProjectUrl(@NotNull TranslationContext context) {
        // @SneakyThrows lets checked exceptions from the spec or provider lookup escape through
        // the constructor chain without being declared.
        return context.getProvider(context.getSpecStore().getSpec(SectionName.DEFAULT)).getUrl();
    }

    /**
     * The graph's commits, newest first; the SVN commits it starts from come last and are
     * finished.
     */
    @NotNull
    public Set<CommitRef> build(@NotNull RefIndex targetIndex, @NotNull RefIndex sourceIndex) throws IOException {
        // Overriding createCommit makes every commit the walk parses, parents included, a
        // CommitGraphNode, so the casts below hold.
        RevWalk walk = new RevWalk(repository) {
            @Override
            protected RevCommit createCommit(AnyObjectId id) {
                return new CommitGraphNode(id);
            }
        };
        try {
            // Topological order emits every child before its parents, and the LinkedHashSet below
            // keeps that order.
            walk.sort(RevSort.TOPO);
            for (SkipRecord commit : targetIndex.getCommitIds()) {
                walk.markStart(walk.parseCommit(commit.toObjectId()));
            }
            for (SkipRecord commit : sourceIndex.getCommitIds()) {
                // Commits reachable from the source refs are excluded, so a target tip that the
                // source also reaches adds nothing to the graph.
                walk.markUninteresting(walk.parseCommit(commit.toObjectId()));
            }
            Set<CommitGraphNode> nodes = new LinkedHashSet<CommitGraphNode>();
            for (RevCommit commit : walk) {
                nodes.add((CommitGraphNode) commit);
            }
            // The walk never emitted parents that lie outside the walked set, so their bodies are
            // parsed here before the nodes are used.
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
            // Boundary nodes follow all walked nodes, so the children-first order holds. Only a
            // boundary parent with no resolved location is marked skipped.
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
            // The walk is released even when parsing throws an IOException.
            walk.release();
        }
    }
}
