// Stand-in for the host API's PullRequestMergedEvent: the event sent after a pull request was merged.
package com.atlassian.stash.event.pull;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.event.AbstractRepositoryRefsChangedEvent;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.repository.RefChange;

import java.util.Collection;

public class PullRequestMergedEvent extends AbstractRepositoryRefsChangedEvent {
    private final PullRequest pullRequest;

    public PullRequestMergedEvent(Object source, PullRequest pullRequest, Collection<RefChange> refChanges) {
        super(source, pullRequest.getToRef().getRepository(), refChanges);
        this.pullRequest = pullRequest;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }
}
