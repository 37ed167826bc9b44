// Stand-in for the host API's ProjectService: finds projects.
package com.atlassian.stash.project;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface ProjectService {
    Project getByKey(String projectKey);

    Project getById(int id);

    Page<Project> findAll(PageRequest pageRequest);
}
