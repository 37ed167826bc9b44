// Stand-in for the host API's SchedulerService: the host's job scheduler.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.List;

public interface SchedulerService {
    void registerJobRunner(JobRunnerKey key, JobRunner runner);

    void unregisterJobRunner(JobRunnerKey key);

    void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException;

    void unscheduleJob(JobId jobId);

    List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key);
}
