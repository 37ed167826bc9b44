// Stand-in for the host API's GitPullRequestMergeRequestedEvent: the event sent before a pull request is merged; a listener may cancel it.
package com.atlassian.stash.scm.git.event;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.event.CancelableEvent;
import com.atlassian.stash.pull.PullRequest;

public class GitPullRequestMergeRequestedEvent extends CancelableEvent {
    private final PullRequest pullRequest;
    private final String mergeHash;

    public GitPullRequestMergeRequestedEvent(PullRequest pullRequest, String mergeHash) {
        this.pullRequest = pullRequest;
        this.mergeHash = mergeHash;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public Repository getRepository() {
        return pullRequest.getToRef().getRepository();
    }

    public String getMergeHash() {
        return mergeHash;
    }
}
