// Stand-in for the host API's AuthorisationException: a refused permission.
package com.atlassian.stash.exception;

public class AuthorisationException extends RuntimeException {
    public AuthorisationException(String message) {
        super(message);
    }
}
