// Stand-in for the host API's RunMode: where in a cluster a job runs.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY, RUN_ONCE_PER_CLUSTER
}
