// Stand-in for the host API's RepositoryRefsChangedEvent: an event about refs of a repository that changed.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RefChange;

import java.util.Collection;

public interface RepositoryRefsChangedEvent {
    Repository getRepository();

    Collection<RefChange> getRefChanges();
}
