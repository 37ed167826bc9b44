package com.translation.engine.core.errors;

import org.jetbrains.annotations.Nullable;

/**
 * A Git-to-SVN commit operation failed; the message says why.
 */
public class OperationException extends RuntimeException {

    public OperationException(@Nullable String message) {
        super(message);
    }

    public OperationException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
