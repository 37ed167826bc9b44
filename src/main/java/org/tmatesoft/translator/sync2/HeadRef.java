package org.tmatesoft.translator.sync2;

import java.io.IOException;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads and sets the branch HEAD of a Git repository points at.
 */
public class HeadRef {

    private HeadRef() {
    }

    /** The full name of the ref HEAD points at; null when HEAD is missing or detached. */
    @Nullable
    public static String read(@NotNull Repository repository) throws TranslatorException {
        try {
            Ref head = repository.getRef(Constants.HEAD);
            return head == null || !head.isSymbolic() ? null : head.getTarget().getName();
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to read HEAD of '%s'", repository.getDirectory());
        }
    }

    /** Makes HEAD point at the ref; a short name is taken as a branch name. */
    public static void write(@NotNull Repository repository, @NotNull String refName) throws TranslatorException {
        String target = refName.startsWith(Constants.R_REFS) ? refName : Constants.R_HEADS + refName;
        try {
            RefUpdate.Result result = repository.updateRef(Constants.HEAD).link(target);
            if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FORCED && result != RefUpdate.Result.NO_CHANGE) {
                throw TranslatorException.create("Failed to point HEAD of '%s' at '%s': %s", repository.getDirectory(), target, result);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to point HEAD of '%s' at '%s'", repository.getDirectory(), target);
        }
    }
}
