package com.vcs.core.api.errors;

import org.jetbrains.annotations.NotNull;

/**
 * A text that is not a valid Git ref name.
 */
public class InvalidRefException extends Exception {

    public InvalidRefException(@NotNull String message) {
        super(message);
    }
}
