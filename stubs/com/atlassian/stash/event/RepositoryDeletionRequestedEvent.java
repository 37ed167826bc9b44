// Stand-in for the host API's RepositoryDeletionRequestedEvent: the event sent before a repository is deleted; a listener may cancel it.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.Repository;

public class RepositoryDeletionRequestedEvent extends CancelableEvent {
    private final Repository repository;

    public RepositoryDeletionRequestedEvent(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
