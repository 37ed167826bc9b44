package org.tmatesoft.subgit.stash.mirror;

import org.jetbrains.annotations.NotNull;

/**
 * Error of the mirror add-on whose message is shown to the user as it is. Unchecked, so task code
 * can raise it from any step.
 */
public class SgException extends RuntimeException {

    public SgException(String message) {
        super(message);
    }

    public SgException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the error itself when it already is an SgException, otherwise wraps it, keeping its
     * message.
     */
    @NotNull
    public static SgException wrap(@NotNull Throwable error) {
        if (error instanceof SgException) {
            return (SgException) error;
        }
        return new SgException(error.getMessage() != null ? error.getMessage() : error.toString(), error);
    }
}
