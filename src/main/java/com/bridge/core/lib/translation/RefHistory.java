package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.shared.lib.core.errors.CoreException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.MetadataStorage;

import java.io.IOException;
import java.util.Iterator;

/**
 * The history of a root's ref: which of its commits stood for the root at an SVN revision,
 * read from the revision map along the ref's first parents.
 */
public class RefHistory {

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final GitRef ref;

    public RefHistory(@NotNull TranslationContext context, @NotNull GitRef ref) {
        this.context = context;
        this.ref = ref;
    }

    /**
     * The newest commit on the ref made of a revision not after the given one; null when there
     * is none. Without a revision map it is the ref's tip.
     */
    @Nullable
    public SkipRecord getCommitAt(long revision) throws CoreException {
        SkipRecord tip = context.resolveRef(ref);
        Object store = context.getMetadataStore();
        if (tip == null || !(store instanceof MetadataStorage)) {
            return tip;
        }
        RevWalk walk = new RevWalk(context.getRepository());
        try {
            for (Iterator<RevCommit> it = TextUtils.historyOf(walk, walk.parseCommit(tip.getId())); it.hasNext(); ) {
                RevCommit commit = it.next();
                PathRevision mapping = ((MetadataStorage) store).findMapping(SkipRecord.of(commit));
                if (mapping != null && mapping.getRevision() <= revision) {
                    return SkipRecord.of(commit);
                }
            }
            return null;
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            walk.release();
        }
    }
}
