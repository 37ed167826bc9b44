// Stand-in for the host API's UserProfile: a user as the cross-product API sees them.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();
}
