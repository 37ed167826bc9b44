// Stand-in for the host API's BranchCreatedEvent: the event sent after a branch was created through the host's branch API.
package com.atlassian.stash.event.branch;

import com.atlassian.stash.event.AbstractRepositoryRefsChangedEvent;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;

import java.util.Collection;

public class BranchCreatedEvent extends AbstractRepositoryRefsChangedEvent {
    public BranchCreatedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        super(source, repository, refChanges);
    }
}
