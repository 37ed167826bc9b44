/*
 * Scheduler job that calls cleanup on each non-null ISgCleanable given to the constructor, in
 * array order, logging each step, then reports success.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class SgCleanupJobRunner implements JobRunner {

    /**
     * Identifies this runner to the scheduler by a fixed string.
     */
    public static JobRunnerKey KEY = JobRunnerKey.of(
            "org.tmatesoft.subgit:SgCleanupJobRunner");

    private final Logger log;
    private final ISgCleanable[] cleanable;

    public SgCleanupJobRunner(Logger log, ISgCleanable... cleanable) {
        this.log = log;
        this.cleanable = cleanable;
    }

    @Nullable
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        if (this.cleanable != null) {
            for (ISgCleanable cleanable : this.cleanable) {
                if (cleanable != null) {
                    this.log.info("running cleanup for " +
                            "'" + cleanable.getClass().getSimpleName() + "' service");
                    // Any Throwable is caught and logged, so one failing service neither stops the
                    // rest nor makes the job fail; the response is success regardless.
                    try {
                        cleanable.cleanup();
                    } catch (Throwable e) {
                        log.info(e.getMessage(), e);
                    }
                }
            }
        }
        this.log.info("cleanup completed");
        return JobRunnerResponse.success();
    }
}
