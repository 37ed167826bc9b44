// Stand-in for the host API's SchedulerServiceException: a job that cannot be scheduled.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
