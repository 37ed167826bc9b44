package com.shared.lib.core.errors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The error of the repository, file and translation library: callers wrap it into the program's
 * TranslatorException.
 */
public class CoreException extends Exception {

    /**
     * Returns the error itself when it already is a CoreException; otherwise wraps it.
     */
    @NotNull
    public static CoreException wrap(@NotNull Throwable cause) {
        if (cause instanceof CoreException) {
            return (CoreException) cause;
        }
        return new CoreException(cause.getMessage(), cause);
    }

    public CoreException(@Nullable String message) {
        super(message);
    }

    public CoreException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
