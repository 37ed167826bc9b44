// Stands in for the SVN library's class SVNAuthenticationException.
package org.tmatesoft.svn.core;

/**
 * Thrown when credentials are missing or refused.
 */
public class SVNAuthenticationException extends SVNException {

    public SVNAuthenticationException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }
}
