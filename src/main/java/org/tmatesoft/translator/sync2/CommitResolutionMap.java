/*
 * Builds a snapshot that maps each ref name to the object it points at, with one tag level peeled
 * off. compute gathers ref names from the context and from any pending updates, then resolves each
 * one. A pending update's new id is used instead of the context's current value. Refs that resolve
 * to nothing, or that an update deletes, get no entry. The backing map keeps insertion order, so
 * getCommits lists the context's refs first and then refs named only by updates.
 */
package org.tmatesoft.translator.sync2;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.util.TranslatorException;
import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;

/**
 * Maps ref names to the objects they resolve to, one tag level peeled off. Entries from a list of
 * pending ref updates take precedence over the current state of the context.
 */
public class CommitResolutionMap {

    @NotNull
    @SneakyThrows
    public static CommitResolutionMap compute(@NotNull TranslationContext ctx, @Nullable List<RefUpdate2> refs) {
        try {
            // A LinkedHashMap keeps the order produced by collectCommits.
            Map<GitRef, SkipRecord> resolvedMap = new LinkedHashMap<GitRef, SkipRecord>();

            Collection<GitRef> commits = collectCommits(ctx, refs);
            for (GitRef commit : commits) {
                SkipRecord head = resolveCommit(commit, ctx, refs);
                // A null head means the ref is deleted by its update or unknown to the context.
                // Such refs are left out, so getCommits omits them and getResolved returns null
                // for them.
                if (head != null) {
                    resolvedMap.put(commit, head);
                }
            }

            return new CommitResolutionMap(resolvedMap);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    private static Collection<GitRef> collectCommits(@NotNull TranslationContext ctx, @Nullable List<RefUpdate2> refs) throws CoreException {
        // A set, so a ref that is both in the context and in an update appears once, at its
        // context position. For example, context {A, B} with updates [B, C] gives A, B, C.
        Collection<GitRef> commits = new LinkedHashSet<GitRef>();
        commits.addAll(ctx.getRefNames());
        if (refs != null) {
            for (RefUpdate2 ref : refs) {
                commits.add(ref.getRef());
            }
        }
        return commits;
    }

    @Nullable
    @SneakyThrows
    private static SkipRecord resolveCommit(@NotNull GitRef commit, @NotNull TranslationContext ctx, @Nullable List<RefUpdate2> refs) {
        // The zero id is the marker for an update that deletes the ref.
        SkipRecord empty = SkipRecord.zeroId();
        if (refs != null) {
            // Only the first update for a ref counts, because findOverride stops at the first
            // match.
            RefUpdate2 ref = findOverride(refs, commit);
            if (ref != null) {
                SkipRecord newId = ref.getNewId();
                // When an update exists, the context is never consulted, even if it still holds a
                // value for the ref.
                return empty.equals(newId) ? null : peelTag(ctx, newId);
            }
        }

        try {
            SkipRecord current = ctx.resolveRef(commit);
            return current == null ? null : peelTag(ctx, current);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    private static RefUpdate2 findOverride(@NotNull List<RefUpdate2> overrides, @NotNull GitRef commit) {
        for (RefUpdate2 ref : overrides) {
            if (ref.getRef().equals(commit)) {
                return ref;
            }
        }
        return null;
    }

    @NotNull
    private final Map<GitRef, SkipRecord> resolvedMap;

    private CommitResolutionMap(@NotNull Map<GitRef, SkipRecord> resolvedMap) {
        this.resolvedMap = resolvedMap;
    }

    @NotNull
    public Set<GitRef> getCommits() {
        // Holds only refs that resolved to an object.
        return resolvedMap.keySet();
    }

    @Nullable
    public SkipRecord getResolved(@NotNull GitRef commit) {
        return resolvedMap.get(commit);
    }

    @NotNull
    @SneakyThrows
    private static SkipRecord peelTag(@NotNull TranslationContext ctx, @NotNull SkipRecord resolved) {
        RevWalk walk = new RevWalk(ctx.getRepository());
        try {
            RevTag tag = walk.parseTag(resolved.toObjectId());
            return SkipRecord.fromObjectId(tag.getObject().getId());
        } catch (IncorrectObjectTypeException ignored) {
            // perfectly OK, not a tag
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // Releases the walk on every path, including the not-a-tag case.
            walk.dispose();
        }

        return resolved;
    }
}
