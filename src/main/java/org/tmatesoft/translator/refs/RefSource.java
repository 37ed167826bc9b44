package org.tmatesoft.translator.refs;

import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.TranslationContext;

import java.io.IOException;

import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync2.RepositoryLayout;

/**
 * The Git history that the refs of a mirror point into, asked how two commits relate.
 */
public class RefSource {

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final RepositoryLayout layout;

    public RefSource(@NotNull TranslationContext context, @NotNull RepositoryLayout layout) {
        this.context = context;
        this.layout = layout;
    }

    @NotNull
    public RepositoryLayout getLayout() {
        return layout;
    }

    /**
     * True when ancestor is the commit itself or one of its ancestors.
     */
    public boolean isAncestor(@NotNull SkipRecord ancestor, @NotNull SkipRecord commit) throws IOException {
        RevWalk walk = new RevWalk(context.getRepository());
        try {
            return walk.isMergedInto(walk.parseCommit(ancestor.toObjectId()), walk.parseCommit(commit.toObjectId()));
        } finally {
            walk.release();
        }
    }
}
