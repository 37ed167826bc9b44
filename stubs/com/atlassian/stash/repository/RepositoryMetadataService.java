// Stand-in for the host API's RepositoryMetadataService: facts about a repository's content.
package com.atlassian.stash.repository;

public interface RepositoryMetadataService {
    boolean isEmpty(Repository repository);
}
