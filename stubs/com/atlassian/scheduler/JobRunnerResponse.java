// Stand-in for the host API's JobRunnerResponse: the outcome of one run of a scheduled job.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    /**
     * The outcome here is only success or failure, unlike the scheduler library, whose responses
     * also have an aborted outcome.
     */
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(true, message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, String.valueOf(cause));
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + (message == null ? "" : ": " + message);
    }
}
