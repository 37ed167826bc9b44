// Stand-in for the host API's AbstractRepositoryRefsChangedEvent: the base of ref-change events.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RefChange;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractRepositoryRefsChangedEvent implements RepositoryRefsChangedEvent {
    private final Object source;
    private final Repository repository;
    private final Collection<RefChange> refChanges;

    protected AbstractRepositoryRefsChangedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        this.source = source;
        this.repository = repository;
        this.refChanges = new ArrayList<RefChange>(refChanges);
    }

    public Object getSource() {
        return source;
    }

    public Repository getRepository() {
        return repository;
    }

    public Collection<RefChange> getRefChanges() {
        return refChanges;
    }
}
