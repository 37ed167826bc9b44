// Stand-in for the host API's Repository: a hosted Git repository.
package com.atlassian.stash.repository;

import com.atlassian.stash.project.Project;

public interface Repository {
    Integer getId();

    String getSlug();

    String getName();

    Project getProject();
}
