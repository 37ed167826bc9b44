// Stand-in for the host API's StashAuthenticationContext: the user of the current request.
package com.atlassian.stash.user;

public interface StashAuthenticationContext {
    StashUser getCurrentUser();

    boolean isAuthenticated();
}
