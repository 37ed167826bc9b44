// Stand-in for the host API's BranchDeletedEvent: the event sent after a branch was deleted through the host's branch API.
package com.atlassian.stash.event.branch;

import com.atlassian.stash.event.AbstractRepositoryRefsChangedEvent;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;

import java.util.Collection;

public class BranchDeletedEvent extends AbstractRepositoryRefsChangedEvent {
    public BranchDeletedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        super(source, repository, refChanges);
    }
}
