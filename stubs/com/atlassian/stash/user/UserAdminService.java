// Stand-in for the host API's UserAdminService: creates user accounts.
package com.atlassian.stash.user;

public interface UserAdminService {
    ServiceUser createServiceUser(String name);

    ServiceUser createServiceUser(ServiceUserCreateRequest request);
}
