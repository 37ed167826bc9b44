package org.tmatesoft.translator.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's checked error. Its message is meant for the user: it is formatted with
 * {@link String#format} when arguments are given, and used as is otherwise.
 */
public class TranslatorException extends Exception {

    /**
     * Creates an error with a message and no cause.
     */
    public static TranslatorException create(@Nullable String message, Object... args) {
        return new TranslatorException(message, args);
    }

    /**
     * Creates an error with a message that wraps a cause.
     */
    public static TranslatorException create(@Nullable Throwable cause, @Nullable String message, Object... args) {
        return new TranslatorException(cause, message, args);
    }

    /**
     * Returns the error itself when it already is a TranslatorException; otherwise wraps it with
     * no message of its own, so the cause's message is the one shown.
     */
    @NotNull
    public static TranslatorException wrap(@NotNull Throwable cause) {
        if (cause instanceof TranslatorException) {
            return (TranslatorException) cause;
        }
        return new TranslatorException(cause, null);
    }

    /**
     * Wraps a cause with a message that explains what failed.
     */
    @NotNull
    public static TranslatorException wrap(@Nullable Throwable cause, @Nullable String message, Object... args) {
        return new TranslatorException(cause, message, args);
    }

    public TranslatorException(@Nullable Throwable cause, @Nullable String message, Object... args) {
        super(format(message, args), cause);
    }

    public TranslatorException(@Nullable String message, Object... args) {
        this((Throwable) null, message, args);
    }

    @Nullable
    private static String format(@Nullable String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return String.format(message, args);
    }
}
