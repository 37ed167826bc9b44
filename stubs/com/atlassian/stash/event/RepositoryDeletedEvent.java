// Stand-in for the host API's RepositoryDeletedEvent: the event sent after a repository was deleted.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.Repository;

public class RepositoryDeletedEvent {
    private final Repository repository;

    public RepositoryDeletedEvent(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
