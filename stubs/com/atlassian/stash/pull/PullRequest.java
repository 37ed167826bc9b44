// Stand-in for the host API's PullRequest: a pull request.
package com.atlassian.stash.pull;

public interface PullRequest {
    long getId();

    PullRequestRef getFromRef();

    PullRequestRef getToRef();
}
