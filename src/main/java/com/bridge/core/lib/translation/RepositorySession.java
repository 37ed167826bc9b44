package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * An open translated Git repository: its context, and the translation requests made on it.
 */
public class RepositorySession {

    @NotNull
    private final TranslationContext context;

    private RepositorySession(@NotNull TranslationContext context) {
        this.context = context;
    }

    /** Opens the Git repository at the Git directory. */
    @NotNull
    public static RepositorySession open(@NotNull File gitDir) throws CoreException {
        return new RepositorySession(TranslationContext.open(gitDir));
    }

    @NotNull
    public TranslationContext getContext() {
        return context;
    }

    /** A request translating the new revisions of the remote into Git commits; run() does it. */
    @NotNull
    public SyncRequestBuilder createFetch(@NotNull SectionName section) {
        return new SyncRequestBuilder(context, section);
    }

    /** A request setting up the remote with the project location, layout and flags; run() does it. */
    @NotNull
    public SvnSyncRequest createSetup(@NotNull PathMapping mapping, @NotNull EditorContext layout, @NotNull SectionName section,
                                      @Nullable SyncFlags flags) {
        return new SvnSyncRequest(context, mapping, layout, section, flags);
    }

    public void close() {
        context.close();
    }
}
