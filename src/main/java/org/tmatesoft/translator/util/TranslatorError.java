/*
 * Marks a TranslatorException as an error kind; the static create factories build one from a
 * message with format arguments, optionally with a cause, and return it typed as the base
 * exception.
 */
package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

public class TranslatorError extends TranslatorException {

    public static TranslatorException create(Throwable cause, @Nullable String message, Object... args) {
        return new TranslatorError(cause, message, args);
    }

    public static TranslatorException create(@Nullable String message, Object... args) {
        return new TranslatorError(message, args);
    }

    protected TranslatorError(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }

    protected TranslatorError(String message, Object... args) {
        super(message, args);
    }
}
