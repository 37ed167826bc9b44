/*
 * Defines an abstract scheduled task bound to a scope, whose status record is rebuilt under the
 * scheduler's monitor on every state, message or progress change. Each change is reported to the
 * scheduler and wakes threads waiting on the task's own monitor. Running code calls checkCancelled
 * to stop once the state turns cancelled or shutdown. Callers use waitForCompletion, which cancels
 * a task still pending at timeout and otherwise blocks until setCompleted(true).
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.CancelledException;

public abstract class SgTask<T, S extends SgTaskScope> implements Comparable<SgTask>, CancellationCheck {
    private final String name;
    private final S scope;
    private final long id;
    private final long timeToRun;
    private final Object parameters;
    private final SgTaskScheduler scheduler;

    /**
     * Replaced as a whole under the scheduler lock; volatile so checkCancelled can read it while
     * holding only the task lock.
     */
    private volatile SgTaskStatus status;
    private Logger logger;

    /**
     * Separate from the status state: the second phase of waitForCompletion waits on this flag,
     * not on a final state.
     */
    private volatile boolean isCompleted;
    private volatile boolean needsRollback;
    /**
     * Once set, checkCancelled never throws again for this task.
     */
    private volatile boolean cancelExceptionWasThrown;

    /**
     * Shared by all tasks, so ids start at 1 and grow by one per constructed task.
     */
    private static final AtomicLong taskCounter = new AtomicLong(0);

    protected SgTask(SgTaskScheduler scheduler, String name, S scope, long timeToRun, Object parameters) {
        this.name = name;
        this.scope = scope;
        this.id = taskCounter.incrementAndGet();
        // getName() is safe here because name was assigned above; the scheduled time in the status
        // is the same timeToRun.
        this.status = SgTaskStatus.builder()
            .setId(id)
            .setState(SgTaskState.CREATED)
            .setName(getName())
            .setCancellable(true)
            .setCompleted(-1)
            .setScheduled(timeToRun)
            .build();
        this.parameters = parameters;
        this.timeToRun = timeToRun;
        this.scheduler = scheduler;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public long getId() {
        return id;
    }

    protected Object getParameters() {
        return parameters;
    }

    public long getTimeToRun() {
        return timeToRun;
    }

    public S getScope() {
        return scope;
    }

    public boolean isApplicableFor(T data) {
        return true;
    }

    public boolean isRunnable() {
        return true;
    }

    public boolean shouldCancel(SgTask other) {
        return true;
    }

    protected void schedule(String executor) {
        schedule(executor, -1);
    }

    protected void schedule(String executor, long delay) {
        // Rescheduling happens only after this task reached a final state other than SHUTDOWN; the
        // scheduler gets the scope, executor, delay and null.
        if (getState().isFinal() && getState() != SgTaskState.SHUTDOWN) {
            scheduler.schedule(getScope(), executor, delay, null);
        }
    }

    public abstract void run(T data);

    public abstract void postRun(T data);

    public abstract void rollback(T data);

    @SneakyThrows
    public void checkCancelled() {
        // We need to check synchronously
        synchronized (this) {
            // If an exception was already thrown, don't throw it again.
            if (cancelExceptionWasThrown)
                return;

            final SgTaskState state = status.getState();

            // CANCELLING is not in this set, so a task keeps running until its state moves on to a
            // cancelled state.
            if (state == SgTaskState.CANCELLED
                    || state == SgTaskState.AUTO_CANCELLED
                    || state == SgTaskState.SHUTDOWN) {

                cancelExceptionWasThrown = true;
                throw new CancelledException("task cancelled");
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setState(SgTaskState state) {
        setState(state, null);
    }

    public SgTaskState getState() {
        // Same lock as updateStatus, so a reader never sees a half-applied update.
        synchronized (scheduler) {
            return status.getState();
        }
    }

    public void setState(SgTaskState state, String message) {
        updateStatus(state, message, -1);
    }

    public void setMessage(String message, Object... params) {
        updateStatus(null, message, -1, params);
    }

    protected void setProgressMessage(String message, int percent, Object... params) {
        updateStatus(null, message, percent, params);
    }

    private void updateStatus(SgTaskState state, String message, int percent, Object... params) {
        synchronized (scheduler) {
            // A message-only update passes a null state, which is not SHUTDOWN, so it is dropped
            // after a final state.
            if (state != SgTaskState.SHUTDOWN && status.getState().isFinal()) {
                // Skip updates if current state is final
                // Only a shutdown may produce an extra update after a final state
                return;
            }

            // getState re-enters the scheduler monitor it already holds; a rejection straight from
            // CREATED updates the status without calling statusChanged.
            final boolean skipNotify = (getState() == SgTaskState.CREATED && state == SgTaskState.REJECTED);
            SgTaskStatus.Builder builder = SgTaskStatus.builder().fromStatus(status);
            // The formatted error text still goes through String.format with params; with no
            // message, setMessage receives null.
            if (state == SgTaskState.FAILED && message != null) {
                message = formatErrorMessage(message);
            }
            builder.setMessage(message != null ? String.format(message, params) : null);
            if (state != null) {
                builder.setState(state);
                if (state.isFinal()) {
                    builder.setCompleted(System.currentTimeMillis());
                }
                // status is not yet replaced, so isCancellable reflects the state before this
                // update.
                builder.setCancellable(isCancellable());
            }
            // Non-progress updates pass -1.
            builder.setPercentage(percent);
            status = builder.build();
            if (!skipNotify) {
                scheduler.statusChanged(getScope());
            }
        }

        // Taken after releasing the scheduler lock; wakes the pending loop in waitForCompletion.
        synchronized (this) {
            notifyAll();
        }
    }

    protected abstract String formatErrorMessage(String message);

    @SneakyThrows
    public SgTaskState waitForCompletion(long timeout) {
        // A timeout of zero or less skips the pending phase and waits without limit for
        // completion.
        if (timeout > 0) {
            final long time = System.currentTimeMillis();
            while (getState() == SgTaskState.PENDING) {
                synchronized (this) {
                    try {
                        wait(timeout);
                    } catch (InterruptedException e) {
                        // ignored, the loop checks the state and timeout again
                    }
                }

                // Elapsed time counts from the start, but each wait may last a full timeout: with
                // 1000 and a wake-up at 300 while still PENDING, the loop can end near 1300.
                if (System.currentTimeMillis() - time >= timeout) {
                    break;
                }
            }

            // A task still pending is cancelled through the scheduler and TIMEOUT is returned
            // without waiting for completion.
            if (getState() == SgTaskState.PENDING) {
                scheduler.cancelTask(getScope(), getId());
                return SgTaskState.TIMEOUT;
            }
        }

        synchronized (this) {
            while (!isCompleted) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new SgException("Operation was interrupted");
                }
            }
        }

        return getState();
    }

    @Override
    public int compareTo(@NotNull SgTask task) {
        if (task == this) return 0;
        // Negated, so later times sort first: timeToRun 5 against 10 gives 1. Distinct tasks with
        // equal times compare as 0.
        return -Long.compare(timeToRun, task.timeToRun);
    }

    public SgTaskStatus getStatus() {
        synchronized (scheduler) {
            return status;
        }
    }

    public void setNeedsRollback(boolean needsRollback) {
        this.needsRollback = needsRollback;
    }

    public boolean needsRollback() {
        return needsRollback;
    }

    public synchronized void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
        // Wakes the completion loop in waitForCompletion.
        notifyAll();
    }

    public synchronized boolean isCompleted() {
        return isCompleted;
    }

    public boolean isCancellable() {
        return !getState().isFinal() && getState() != SgTaskState.CANCELLING;
    }

    protected SgTaskScheduler getScheduler() {
        return scheduler;
    }
}
