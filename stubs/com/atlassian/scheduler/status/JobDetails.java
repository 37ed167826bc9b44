// Stand-in for the host API's JobDetails: a scheduled job as the scheduler reports it.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

public final class JobDetails {
    private final JobId jobId;
    private final JobConfig jobConfig;

    public JobDetails(JobId jobId, JobConfig jobConfig) {
        this.jobId = jobId;
        this.jobConfig = jobConfig;
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobConfig.getJobRunnerKey();
    }

    public JobConfig getJobConfig() {
        return jobConfig;
    }
}
