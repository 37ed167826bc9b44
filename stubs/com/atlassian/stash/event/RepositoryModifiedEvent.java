// Stand-in for the host API's RepositoryModifiedEvent: the event sent after a repository was renamed or moved.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.Repository;

public class RepositoryModifiedEvent {
    private final Repository oldValue;
    private final Repository newValue;

    public RepositoryModifiedEvent(Repository oldValue, Repository newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Repository getOldValue() {
        return oldValue;
    }

    public Repository getNewValue() {
        return newValue;
    }
}
