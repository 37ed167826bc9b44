// Stand-in for the host API's JobRunner: the code a scheduled job runs.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
