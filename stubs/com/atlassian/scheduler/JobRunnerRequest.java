// Stand-in for the host API's JobRunnerRequest: one run of a scheduled job.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobId getJobId();

    JobConfig getJobConfig();
}
