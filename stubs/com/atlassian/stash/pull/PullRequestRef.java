// Stand-in for the host API's PullRequestRef: one side of a pull request.
package com.atlassian.stash.pull;

import com.atlassian.stash.repository.Repository;

public interface PullRequestRef {
    String getId();

    String getDisplayId();

    String getLatestChangeset();

    Repository getRepository();
}
