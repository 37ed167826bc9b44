package com.translation.engine.core.model;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.TranslationContext;
import com.translation.engine.core.errors.OperationException;

import java.io.IOException;

import org.eclipse.jgit.lib.RefUpdate;
import org.jetbrains.annotations.NotNull;

/**
 * Moves the Git ref that mirrors an SVN branch root (refs/svn/root/...) after a commit to SVN.
 */
public final class RootUpdater {

    private RootUpdater() {
    }

    /**
     * Points the root's ref at the commit; without force only a fast-forward is made.
     */
    public static void update(@NotNull TranslationContext context, @NotNull RootInfo root, @NotNull SkipRecord commit, boolean force) {
        try {
            RefUpdate update = context.getRepository().updateRef(root.getRef().asString());
            update.setNewObjectId(commit.toObjectId());
            update.setForceUpdate(force);
            update.setRefLogMessage("svn commit", false);
            check(update.update(), root);
        } catch (IOException e) {
            throw new OperationException("Failed to update " + root.getRef() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the root's ref; a missing ref is left as it is.
     */
    public static void remove(@NotNull TranslationContext context, @NotNull RootInfo root) {
        try {
            RefUpdate update = context.getRepository().updateRef(root.getRef().asString());
            update.setForceUpdate(true);
            check(update.delete(), root);
        } catch (IOException e) {
            throw new OperationException("Failed to delete " + root.getRef() + ": " + e.getMessage(), e);
        }
    }

    private static void check(@NotNull RefUpdate.Result result, @NotNull RootInfo root) {
        switch (result) {
            case NEW:
            case FORCED:
            case FAST_FORWARD:
            case NO_CHANGE:
                return;
            default:
                throw new OperationException("Failed to update " + root.getRef() + ": " + result);
        }
    }
}
