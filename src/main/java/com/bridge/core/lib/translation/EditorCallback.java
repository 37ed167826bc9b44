package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;

/**
 * Makes the ref changes of a fetch: when a request has one, the roots' refs are moved and deleted
 * through it instead of directly, so that it can leave some refs alone.
 */
public interface EditorCallback {

    /** Deletes the ref of a root that went away. */
    void deleteRef(@NotNull TranslationContext context, @NotNull GitRef ref) throws CoreException;

    /** Points the ref of a root at its new commit. */
    void updateRef(@NotNull TranslationContext context, @NotNull GitRef ref, @NotNull SkipRecord commit, boolean force) throws CoreException;
}
