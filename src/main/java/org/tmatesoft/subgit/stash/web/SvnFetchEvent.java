package org.tmatesoft.subgit.stash.web;

import com.atlassian.stash.event.AbstractRepositoryRefsChangedEvent;
import com.atlassian.stash.repository.Repository;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Event notifying that new commits has been fetched from the upstream Subversion repository.
 */
public class SvnFetchEvent extends AbstractRepositoryRefsChangedEvent {

    /**
     * Carries the ref changes of the fetched commits to listeners of repository ref change events.
     */
    public SvnFetchEvent(@Nonnull Object source, @Nonnull Repository repository, @Nonnull Collection refChanges) {
        super(source, repository, refChanges);
    }

}
