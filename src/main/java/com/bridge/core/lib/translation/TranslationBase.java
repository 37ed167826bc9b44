package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RevisionRecord;
import com.bridge.core.lib.model.SkipRecord;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the stores that work on a translation context.
 */
public abstract class TranslationBase {

    @NotNull
    private final TranslationContext context;

    protected TranslationBase(@NotNull TranslationContext context) {
        this.context = context;
    }

    @NotNull
    public TranslationContext getContext() {
        return context;
    }

    /** The record of a revision translated into the given commit. */
    public RevisionRecord createRecord(String uuid, @NotNull String path, long revision, @NotNull SkipRecord skipRecord) {
        return new RevisionRecord(path, revision, skipRecord);
    }
}
