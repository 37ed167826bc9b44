// Stand-in for the host API's UserManager: the current user and their admin rights.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    UserKey getRemoteUserKey(HttpServletRequest request);

    UserProfile getRemoteUser();

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);
}
