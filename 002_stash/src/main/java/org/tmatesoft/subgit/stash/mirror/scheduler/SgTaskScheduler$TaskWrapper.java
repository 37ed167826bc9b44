package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.Queue;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps a single task, isolating public scheduler implementation
 * from execution and rollback detail.
 *
*/
class SgTaskScheduler$TaskWrapper implements Runnable {
    @NotNull
    private final SgTask task;
    final SgTaskScheduler scheduler;

    public SgTaskScheduler$TaskWrapper(SgTaskScheduler scheduler, @NotNull SgTask task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    /**
     * preRun runs outside the lock. The finally block always runs under the scheduler lock, even
     * if runTask throws. It does the bookkeeping and then calls notify() on the scheduler monitor.
     */
    public void run() {
        scheduler.taskFactoryService.preRun(task);
        try {
            runTask();
        } finally {
            synchronized (scheduler) {
                scheduler.taskFactoryService.postRun(task);
                scheduler.statusChanged(task.getScope());
                scheduler.running.remove(task.getScope());
                scheduler.cleanup();
                scheduler.logT(task, "notifying scheduler upon completion");
                // notify() has to be called while holding the scheduler monitor, so it stays
                // inside this block.
                scheduler.notify();
            }
        }
    }

    public void runTask() {
        Object data;
        try {
            // The data reload, the snapshot read and the applicability check share one lock, so
            // the check sees the data that was just loaded.
            synchronized (scheduler) {
                reloadData();
                data = scheduler.snapshots.get(task.getScope()).getData();
                boolean applicable = task.isApplicableFor(data);

                if (!applicable) {
                    scheduler.logT(task, "not applicable");
                    // A rejected task is marked completed here and returns before the run block,
                    // so no rollback or post-run follows.
                    task.setState(SgTaskState.REJECTED);
                    task.setCompleted(true);
                    return;
                }
            }

        } catch (Throwable t) {
            // Returns before the run block, so postRun is skipped on this path.
            scheduler.logT(task, "pre-run data load failed");
            scheduler.handleException(t);
            task.setState(SgTaskState.FAILED, t.getMessage());
            return;
        }

        try {
            task.checkCancelled();
            scheduler.logT(task, "about to run");

            task.setState(SgTaskState.RUNNING);
            task.run(data);
            reloadData();
            task.setState(SgTaskState.SUCCESS);
            scheduler.logT(task, "run completed");

        } catch (Throwable t) {
            // Cancellation is only logged and keeps the state the task already holds. Other
            // throwables go to handleException and are marked FAILED.
            if (SgTaskScheduler.isCancelException(t, null)) {
                scheduler.logT(task, "run cancelled (%s)", task.getState());
            } else {
                scheduler.logT(task, "run failed (%s)", task.getState());
                scheduler.handleException(t);
                task.setState(SgTaskState.FAILED, t.getMessage());
            }
        } finally {
            // Runs after success, failure and cancellation alike, with the data read before the
            // run.
            postRun(data);
        }
    }

    private void reloadData() {
        scheduler.dataChanged(task);
    }
    /**
     * Rollback runs outside the lock. Data is reloaded after it even if the rollback threw.
     */
    private void postRun(Object data) {
        // there might be a rollback
        if (task.needsRollback()) {
            try {
                scheduler.logT(task, "rollback");
                task.rollback(data);

            } catch (Throwable t) {
                scheduler.logT(task, "rollback failed");
                scheduler.handleException(t);
            }
            reloadData();

        } else {
            scheduler.logT(task, "no rollback");
        }

        // drop scheduled tasks no longer applicable, then run post-run actions
        synchronized (scheduler) {
            // Inapplicable pending tasks are dropped and task.postRun is called only while the
            // scheduler is RUNNING. The completion mark below is set in every state.
            if (scheduler.state == SgTaskScheduler$State.RUNNING) {
                Object currentData = scheduler.snapshots.get(task.getScope()).getData();

                Queue<SgTask> pending = scheduler.queues.get(task.getScope());
                boolean cancelled = scheduler.cancelScheduledInapplicableTasks(currentData, pending);
                if (cancelled) {
                    scheduler.logS(task.getScope(), "some of scheduled tasks removed, state is no longer applicable");
                }

                try {
                    task.postRun(data);

                } catch (Throwable t) {
                    scheduler.logT(task, "post-run failed");
                    scheduler.handleException(t);
                }

            } else {
                scheduler.logT(task, "no post-run (%s)", scheduler.state);
            }

            task.setCompleted(true);
        }
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SgTaskScheduler$TaskWrapper that = (SgTaskScheduler$TaskWrapper) o;

        // Equality is task identity, so two wrappers of one task instance are equal. hashCode uses
        // the same task, which keeps the pair consistent.
        return that.task == task;

    }
    @Override
    public int hashCode() {
        return task.hashCode();
    }

}
