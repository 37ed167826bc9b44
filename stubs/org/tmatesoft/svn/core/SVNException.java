// Stands in for the SVN library's class SVNException.
package org.tmatesoft.svn.core;

import org.jetbrains.annotations.NotNull;

/**
 * An error from a repository operation, carrying an {@link SVNErrorMessage}. It is unchecked here,
 * so callers may catch it around any call and need not declare it.
 */
public class SVNException extends RuntimeException {

    private final SVNErrorMessage errorMessage;

    public SVNException(@NotNull SVNErrorMessage errorMessage) {
        this(errorMessage, errorMessage.getCause());
    }

    public SVNException(@NotNull SVNErrorMessage errorMessage, Throwable cause) {
        super(errorMessage.getFullMessage(), cause);
        this.errorMessage = errorMessage;
    }

    @NotNull
    public SVNErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
