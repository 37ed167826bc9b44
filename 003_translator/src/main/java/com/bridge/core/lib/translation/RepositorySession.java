package com.bridge.core.lib.translation;

import org.jetbrains.annotations.NotNull;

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
    public static RepositorySession open(@NotNull File gitDir) {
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

    public void close() {
        context.close();
    }
}
