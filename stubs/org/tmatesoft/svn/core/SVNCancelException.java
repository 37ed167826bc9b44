// Stands in for the SVN library's class SVNCancelException.
package org.tmatesoft.svn.core;

/**
 * Thrown when an operation is cancelled.
 */
public class SVNCancelException extends SVNException {

    public SVNCancelException() {
        this(SVNErrorMessage.create(SVNErrorCode.CANCELLED, "Operation cancelled"));
    }

    public SVNCancelException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }
}
