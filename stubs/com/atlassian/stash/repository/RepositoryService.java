// Stand-in for the host API's RepositoryService: finds repositories.
package com.atlassian.stash.repository;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface RepositoryService {
    Repository getBySlug(String projectKey, String slug);

    Repository getById(int id);

    Page<Repository> findAll(PageRequest pageRequest);

    Page<Repository> findByProjectKey(String projectKey, PageRequest pageRequest);
}
