// Stand-in for the host API's PullRequestService: finds pull requests.
package com.atlassian.stash.pull;

public interface PullRequestService {
    PullRequest getById(int repositoryId, long pullRequestId);
}
