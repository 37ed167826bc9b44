// Stand-in for the host API's PermissionValidationService: checks the current user's permissions.
package com.atlassian.stash.user;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;

public interface PermissionValidationService {
    void validateAuthenticated();

    void validateForGlobal(Permission permission);

    void validateForProject(Project project, Permission permission);

    void validateForRepository(Repository repository, Permission permission);
}
