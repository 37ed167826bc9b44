package org.tmatesoft.subgit.stash.mirror.scheduler;

/**
* States help to estimate how request should be handled or tracked
 * via {@link SgTask} interface.
 *
 * <p>
 * {@link #CREATED}, {@link #PENDING}, {@link #RUNNING} and {@link #CANCELLING}
 * are non-final states, all others are final.
 *
 * @see SgTaskStatus
 *
*/
public enum SgTaskState {

    /** Task is just created, but wasn't scheduled or launched yet. */
    CREATED(false),

    /** Request is in scheduler's queue for successive execution. */
    PENDING(false),

    /** Current task is currently running. */
    RUNNING(false),

    /** Current task is currently being cancelled. This state is not final. */
    CANCELLING(false),

    /** Task is not applicable for current data and was not executed. */
    REJECTED,

    /** Give that state to cancelled request. */
    CANCELLED,

    /** Request was cancelled by the scheduler rather than explicitly. */
    AUTO_CANCELLED,

    /** Give this state to request when scheduler shuts down. */
    SHUTDOWN,

    /** Mark that request successfully completed. */
    SUCCESS,

    /** Give this state to request if request failed. */
    FAILED,

    /** Report that current task has exceeded its time expectations. */
    TIMEOUT;


    private final boolean isFinal;
    /**
     * Constants declared without an argument are final. A new non-final state must pass false
     * explicitly.
     */
    SgTaskState() {
        this(true);
    }
    SgTaskState(boolean isFinal) {
        this.isFinal = isFinal;
    }
    public boolean isFinal() {
        return isFinal;
    }

}
