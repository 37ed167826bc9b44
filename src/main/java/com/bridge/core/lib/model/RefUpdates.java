package com.bridge.core.lib.model;

import com.bridge.core.lib.translation.TranslationContext;
import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

/**
 * Moves and deletes refs of the translated Git repository.
 */
public final class RefUpdates {

    private RefUpdates() {
    }

    /** Points the ref at the commit; returns the old target or null. */
    @Nullable
    public static SkipRecord update(@NotNull TranslationContext context, @NotNull GitRef ref, @NotNull SkipRecord target, boolean force) throws CoreException {
        return updateWithMessage(context, ref, target, force, null, null);
    }

    /** Deletes the ref; returns the old target or null. */
    @Nullable
    public static SkipRecord delete(@NotNull TranslationContext context, @NotNull GitRef ref) throws CoreException {
        return updateWithMessage(context, ref, null, true, null, null);
    }

    /**
     * Points the ref at the target, or deletes it for a null target, logging the change with the
     * given identity and message. Returns the old target or null.
     */
    @Nullable
    public static SkipRecord updateWithMessage(@NotNull TranslationContext context, @NotNull GitRef ref,
                                               @Nullable SkipRecord target, boolean force,
                                               @Nullable PersonIdent who, @Nullable String message) throws CoreException {
        try {
            RefUpdate update = context.getRepository().updateRef(ref.asString());
            ObjectId old = update.getOldObjectId();
            update.setForceUpdate(force);
            if (who != null) {
                update.setRefLogIdent(who);
            }
            if (message != null) {
                update.setRefLogMessage(message, false);
            }
            RefUpdate.Result result;
            if (target == null || target.isZero()) {
                if (old == null) {
                    return null;
                }
                result = update.delete();
            } else {
                update.setNewObjectId(target.getId());
                result = update.update();
            }
            switch (result) {
                case NEW:
                case FORCED:
                case FAST_FORWARD:
                case NO_CHANGE:
                    return SkipRecord.fromObjectId(old);
                default:
                    throw new CoreException("Failed to update ref '" + ref + "': " + result);
            }
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }
}
