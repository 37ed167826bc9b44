package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Pushed commits that cannot be laid out on the SVN branches of the repository's layout.
 */
public class LayoutConflictException extends TranslatorException {

    public LayoutConflictException(@NotNull RepositoryLayout layout, @Nullable Throwable cause) {
        super(cause, "Pushed commits cannot be mapped to SVN branches (trunk %s, branches %s, tags %s)%s",
                layout.getFetchBinding(), layout.getBranchesBindings(), layout.getTagsBindings(),
                cause == null || cause.getMessage() == null ? "." : ": " + cause.getMessage());
    }
}
