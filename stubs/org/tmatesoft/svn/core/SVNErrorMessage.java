// Stands in for the SVN library's class SVNErrorMessage.
package org.tmatesoft.svn.core;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error code with a message and an optional cause.
 */
public class SVNErrorMessage {

    private final SVNErrorCode errorCode;
    private final String message;
    private final Throwable cause;

    private SVNErrorMessage(SVNErrorCode errorCode, String message, Throwable cause) {
        this.errorCode = errorCode == null ? SVNErrorCode.UNKNOWN : errorCode;
        this.message = message;
        this.cause = cause;
    }

    @NotNull
    public static SVNErrorMessage create(SVNErrorCode code, String message) {
        return new SVNErrorMessage(code, message, null);
    }

    /**
     * The message is formatted with {@link String#format} when arguments are given.
     */
    @NotNull
    public static SVNErrorMessage create(SVNErrorCode code, String message, Object... args) {
        return new SVNErrorMessage(code, args == null || args.length == 0 ? message : String.format(message, args), null);
    }

    @NotNull
    public static SVNErrorMessage create(SVNErrorCode code, Throwable cause) {
        return new SVNErrorMessage(code, cause == null ? null : cause.getMessage(), cause);
    }

    @NotNull
    public SVNErrorCode getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }

    /**
     * The code followed by the message, e.g. "svn: E160013: Path '/x' not found".
     */
    @NotNull
    public String getFullMessage() {
        return "svn: E" + errorCode.getCode() + ": " + (message != null ? message : errorCode.getDescription());
    }

    @Override
    public String toString() {
        return getFullMessage();
    }
}
