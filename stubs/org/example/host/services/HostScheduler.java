// Stand-in for the host's job scheduler: runs registered job runners on a thread pool by their schedules.
package org.example.host.services;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each scheduled job runs first at its schedule's first run time (at once when none) and then
 * every interval (once when the interval is 0). A run whose runner is not registered is skipped.
 */
public class HostScheduler implements SchedulerService {
    private static final Logger LOG = LoggerFactory.getLogger(HostScheduler.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<JobRunnerKey, JobRunner>();
    private final Map<JobId, JobConfig> jobs = new ConcurrentHashMap<JobId, JobConfig>();
    private final Map<JobId, ScheduledFuture<?>> futures = new ConcurrentHashMap<JobId, ScheduledFuture<?>>();

    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    /** Replaces any job with the same id. */
    public synchronized void scheduleJob(final JobId jobId, final JobConfig config) {
        unscheduleJob(jobId);
        long delay = config.getSchedule().getFirstRunTime() == null ? 0
                : Math.max(0, config.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis());
        long interval = config.getSchedule().getIntervalInMillis();
        Runnable run = () -> runJob(jobId, config);
        jobs.put(jobId, config);
        futures.put(jobId, interval > 0
                ? executor.scheduleWithFixedDelay(run, delay, interval, TimeUnit.MILLISECONDS)
                : executor.schedule(run, delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void unscheduleJob(JobId jobId) {
        jobs.remove(jobId);
        ScheduledFuture<?> future = futures.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }

    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
        List<JobDetails> result = new ArrayList<JobDetails>();
        for (Map.Entry<JobId, JobConfig> job : jobs.entrySet()) {
            if (job.getValue().getJobRunnerKey().equals(key)) {
                result.add(new JobDetails(job.getKey(), job.getValue()));
            }
        }
        return result;
    }

    /** Stops running jobs; runs in progress finish. */
    public void shutdown() {
        executor.shutdown();
    }

    private void runJob(final JobId jobId, final JobConfig config) {
        JobRunner runner = runners.get(config.getJobRunnerKey());
        // Here a run with no registered runner is only logged and skipped, and nothing about it is
        // kept; the library's scheduler records such a run with the outcome UNAVAILABLE.
        if (runner == null) {
            LOG.info("job {} skipped: no runner registered for {}", jobId, config.getJobRunnerKey());
            return;
        }
        try {
            JobRunnerResponse response = runner.runJob(new JobRunnerRequest() {
                public JobId getJobId() {
                    return jobId;
                }

                public JobConfig getJobConfig() {
                    return config;
                }
            });
            LOG.info("job {} done: {}", jobId, response);
        } catch (RuntimeException e) {
            LOG.warn("job " + jobId + " failed", e);
        }
    }
}
