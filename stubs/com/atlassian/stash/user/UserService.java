// Stand-in for the host API's UserService: finds users.
package com.atlassian.stash.user;

import java.util.Set;

public interface UserService {
    Set<StashUser> getUsersByName(Set<String> names);

    ServiceUser getServiceUserByName(String name);

    StashUser findUserByNameOrEmail(String nameOrEmail);
}
