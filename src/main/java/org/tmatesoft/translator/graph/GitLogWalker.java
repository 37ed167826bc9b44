package org.tmatesoft.translator.graph;

import com.bridge.core.lib.translation.TranslationContext;
import com.shared.lib.core.errors.CoreException;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports the Git commits that SVN does not have yet, newest first, each with its SVN location
 * when it has one.
 */
public class GitLogWalker {

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final CommitGraphBuilder builder;
    @NotNull
    private final List skippedCommits;
    @NotNull
    private final RefIndex gitRefs;
    @NotNull
    private final RefIndex svnRefs;

    /**
     * @param skippedCommits commits left out of the report
     * @param gitRefs        the Git refs, mapped to SVN branches
     * @param svnRefs        the SVN branches as the mirror has them
     */
    public GitLogWalker(@NotNull TranslationContext context, @NotNull CommitGraphBuilder builder, @NotNull List skippedCommits,
                        @NotNull RefIndex gitRefs, @NotNull RefIndex svnRefs) {
        this.context = context;
        this.builder = builder;
        this.skippedCommits = skippedCommits;
        this.gitRefs = gitRefs;
        this.svnRefs = svnRefs;
    }

    /**
     * Reports at most limit commits.
     */
    public void walk(int limit, @NotNull CommitHandler handler) throws CoreException {
        int reported = 0;
        try {
            for (CommitRef commit : builder.build(gitRefs, svnRefs)) {
                if (reported >= limit) {
                    break;
                }
                if (skippedCommits.contains(commit.getCommitId())) {
                    continue;
                }
                handler.reportCommit(commit.getCommitId(), commit.getVisitor());
                reported++;
            }
        } catch (IOException e) {
            throw new CoreException("Failed to walk the history of " + context.getRepository().getDirectory(), e);
        }
    }
}
