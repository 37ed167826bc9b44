/*
 * Queues tasks per scope and runs at most one task per scope at a time on named thread pools,
 * publishing each scope's state to listener threads. schedule() and bootstrap() add tasks to a
 * per-scope queue, and a daemon thread in run() wakes on notify(), takes each free scope's due
 * head task and submits it to an executor inside a TaskWrapper. The wrapper reloads the scope
 * data, checks that the task still applies, runs it, rolls back if asked, and then frees the
 * scope's running slot and notifies the loop. statusChanged() and dataChanged() rebuild a
 * per-scope snapshot and put it into the BlockingQueues handed out by obtainQueue(), also reaching
 * ancestor and descendant scopes. The task maps are guarded by the scheduler's own monitor and the
 * executor map by its own lock; shutdown() must come before run() can leave its loop.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.shared.lib.core.errors.SyncCancelledException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.util.ISgCleanable;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.translator.util.CancelledException;
import org.jetbrains.annotations.NotNull;
import java.util.concurrent.ThreadFactory;

public class SgTaskScheduler implements Runnable, ISgCleanable {

    /**
     * Milliseconds after releaseQueue() during which a scope still counts as listened to, so
     * cleanup keeps it: a release at 1000 keeps the scope until 10999.
     */
    private static final long QUEUE_TTL = 10000L;

    /**
     * Wait per executor in milliseconds when shutting down, so three executors can take up to 60
     * seconds in total.
     */
    private static final long SHUTDOWN_TIMEOUT = 20000L;

    /**
     * Sentinel parameter, compared by identity in shouldReject(), that marks the queue-load
     * bootstrap scheduled by obtainQueue().
     */
    private final static Object QUEUE_LOAD_BOOTSTRAP = new Object();

    /**
     * Executor name that callers can pass to setExecutorPoolSize(); getExecutor() creates
     * executors on demand from any name.
     */
    public final static String CORE_EXECUTOR_NAME = "core";

    private final Logger log;

    /**
     * Pending tasks per scope with the next one to run at the head, ordered by addTaskToQueue()
     * and read or changed only under this object's monitor.
     */
    final Map<SgTaskScope, Queue<SgTask>> queues;
    /**
     * At most one task per scope; while an entry exists the run loop treats the scope as busy, and
     * the entry is removed by TaskWrapper.run() or by cancelTask().
     */
    final Map<SgTaskScope, SgTask> running;
    /**
     * Last published state of each scope; other snapshots are built by copying the previous one
     * and changing some fields.
     */
    final Map<SgTaskScope, SgTaskSchedulerSnapshot> snapshots;

    /**
     * Listener queues by scope and then by the thread that called obtainQueue(), so each thread
     * gets at most one queue per scope.
     */
    private final Map<SgTaskScope, Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot>>> pollQueues;
    /**
     * Time at which the last listener of a scope let go; hasListeners() uses it to keep the scope
     * for QUEUE_TTL.
     */
    private final Map<SgTaskScope, Long> releaseTimes;

    /**
     * Executors by name, guarded by synchronizing on this map rather than on the scheduler.
     */
    private final Map<String, ThreadPoolExecutor> executors;
    final SgTaskFactoryService taskFactoryService;
    /**
     * Volatile because run() writes SHUTDOWN outside the scheduler monitor and TaskWrapper reads
     * it from pool threads.
     */
    volatile State state;
    /**
     * Object returned by shutdown(); run() calls notifyAll on it once the executors have finished
     * or timed out.
     */
    private final Object shutdownMonitor = new Object();

    /**
     * Only sets up empty maps; the scheduler thread is started by the first getQueue() call.
     */
    public SgTaskScheduler(SgLoggerFactory loggerFactory, SgTaskFactoryService taskFactoryService) {
        this.log = loggerFactory.getLogger("scheduler");

        this.queues = new HashMap<SgTaskScope, Queue<SgTask>>();
        this.running = new HashMap<SgTaskScope, SgTask>();
        this.snapshots = new HashMap<SgTaskScope, SgTaskSchedulerSnapshot>();

        this.releaseTimes = new HashMap<SgTaskScope, Long>();
        this.pollQueues = new HashMap<SgTaskScope, Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot>>>();
        this.taskFactoryService = taskFactoryService;
        this.state = State.NOT_RUNNING;
        this.executors = new HashMap<String, ThreadPoolExecutor>();
    }

    /**
     * Sets the core pool size, which is the real thread limit: the work queue is unbounded, so the
     * pool never grows beyond its core size toward the maximum.
     */
    public void setExecutorPoolSize(String executorName, int size) {
        synchronized (executors) {
            ThreadPoolExecutor executor = getExecutor(executorName);
            if (executor.getCorePoolSize() != size) {
                // Zero or a negative size means unlimited, which is logged and stored as
                // Integer.MAX_VALUE.
                if (size <= 0) {
                    size = Integer.MAX_VALUE;
                }
                log.info(executorName + " maximum thread pool size set to " + (size == Integer.MAX_VALUE ? "unlimited" : Integer.toString(size)));
                executor.setCorePoolSize(size);
            }
        }
    }

    /**
     * The factory service picks the executor name from the scope and the task name, so tasks that
     * share a name can share a pool.
     */
    private ThreadPoolExecutor getExecutorForTask(SgTaskScope scope, String taskName) {
        return getExecutor(taskFactoryService.getExecutorName(scope, taskName));
    }

    private ThreadPoolExecutor getExecutor(String executorName) {
        synchronized (executors) {
            if (!executors.containsKey(executorName)) {
                TrackingThreadFactory factory = new TrackingThreadFactory(executorName);
                // A new pool has one core thread, so tasks sent to it run one after another until
                // setExecutorPoolSize() raises the limit; idle threads end after 70 seconds.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 70, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), factory, new ThreadPoolExecutor.AbortPolicy());
                executor.allowCoreThreadTimeOut(true);
                executors.put(executorName, executor);
            }

            return executors.get(executorName);
        }
    }

    /**
     * Returns the id if the task was removed, or -1 otherwise, including when a running task was
     * only marked CANCELLED and must notice that itself through checkCancelled().
     */
    public synchronized long cancelTask(SgTaskScope scope, long id) {
        assumeRunning();
        // A queued task never started, so it is removed and completed at once.
        for (Iterator<SgTask> iterator = getQueue(scope).iterator(); iterator.hasNext(); ) {
            SgTask task = iterator.next();
            if (task.getId() == id) {
                iterator.remove();
                task.setState(SgTaskState.CANCELLED);
                task.setCompleted(true);
                log(task, "cancelled");
                return task.getId();
            }
        }

        // A running task is only touched when it reports itself cancellable.
        SgTask task = running.get(scope);
        if (task != null && task.getId() == id && task.isCancellable()) {
            task.setState(SgTaskState.CANCELLED);
            log(task, "cancelling");
            // Removing a new wrapper works because wrapper equality compares the task by identity;
            // it succeeds only if the pool has not started the wrapper yet.
            boolean removed = getExecutorForTask(task.getScope(), task.getName()).remove(new TaskWrapper(this, task));
            if (removed) {
                log(task, "removed from execution queue");
                task.setCompleted(true);
                statusChanged(task.getScope());
                running.remove(scope);
                // Wakes the run loop, since the scope is free again and its next queued task can
                // start.
                notify();
                return task.getId();
            }
        }

        return -1;
    }

    /**
     * Returns null for an unknown task name, a completed REJECTED task when shouldReject() refuses
     * it, and otherwise a PENDING task that sits in its scope's queue.
     */
    @Nullable
    public synchronized SgTask schedule(SgTaskScope scope, String name, long timeToRun, Object parameters) {
        // task will record parameters, behaviour and task ID
        // therefore we can inspect whether task can run at all
        SgTask task = taskFactoryService.createTask(this, name, scope, timeToRun, parameters);
        // The factory service returns null for names it does not know.
        if (task == null) {
            logS(scope, "unknown task '%s'", name);
            return null;
        }
        // The rejection check comes before assumeRunning(), so during shutdown callers get a
        // rejected task back instead of an exception.
        if (shouldReject(task)) {
            task.setState(SgTaskState.REJECTED);
            task.setCompleted(true);
            return task;
        }

        // getQueue() below may start the scheduler thread, which is why NOT_RUNNING is accepted
        // here.
        assumeRunning();

        log(task, "adding to queue");
        // Queued tasks ahead of the new one that it says should be cancelled are dropped.
        Queue<SgTask> queue = addTaskToQueue(getQueue(scope), task);
        cancelScheduledTasks(task, queue);
        // Stored again because addTaskToQueue() can return a new list instead of changing the old
        // one.
        queues.put(scope, queue);
        log(task, "added to queue");

        // The running task is also marked AUTO_CANCELLED if the new task's shouldCancel() selects
        // it and the running task is cancellable.
        cancelRunningTask(scope, task, SgTaskState.AUTO_CANCELLED);

        task.setState(SgTaskState.PENDING);
        notify();
        return task;
    }

    /**
     * A queue-load bootstrap is accepted only for an idle scope without a snapshot. Any other task
     * is checked only when the scope is idle: against the snapshot data if there is any, or
     * through isRunnable() if there is none. Tasks for a busy scope are accepted here and checked
     * again against fresh data in TaskWrapper.runTask().
     */
    private boolean shouldReject(SgTask task) {
        if (state == State.SHUTDOWN || state == State.SHUTTING_DOWN) {
            log(task, "rejected, scheduler is shutting down");
            return true;
        }

        // The parameters are compared by identity, so only obtainQueue()'s sentinel takes this
        // branch.
        if (isBootstrap(task) && task.getParameters() == QUEUE_LOAD_BOOTSTRAP) {
            // queue may be loaded only while the scope is idle and has no snapshot yet
            boolean canLoadQueue = isIdle(task.getScope()) && snapshots.get(task.getScope()) == null;
            if (!canLoadQueue) {
                log(task, "queue load rejected, queue already present");
            } else {
                log(task, "will run to init queue");
            }
            return !canLoadQueue;
        }

        if (isIdle(task.getScope())) {
            SgTaskSchedulerSnapshot snapshot = snapshots.get(task.getScope());
            if (snapshot != null && snapshot.getData() != null && !task.isApplicableFor(snapshot.getData())) {
                log(task, "rejected, state is not applicable: " + taskFactoryService.toString(task.getScope(), snapshot.getData()));
                return true;
            }

            // Without loaded data, applicability cannot be judged, so the task has to declare
            // itself runnable.
            if (snapshot == null || snapshot.getData() == null) {
                if (!task.isRunnable()) {
                    log(task, "rejected, not runnable");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A running task that is already completed counts as idle, because TaskWrapper marks the task
     * completed before removing it from running.
     */
    private boolean isIdle(SgTaskScope scope) {
        Queue<SgTask> queue = queues.get(scope);
        SgTask task = running.get(scope);
        return (queue == null || queue.isEmpty()) && (task == null || task.isCompleted());
    }

    /**
     * MUST be executed in synchronized region
     */
    private void cancelRunningTask(SgTaskScope scope, SgTask task, SgTaskState cancelState) {
        // A null task cancels any cancellable running task. Only the state changes here; the task
        // has to stop by itself when it checks its state.
        SgTask running = this.running.get(scope);
        if (running != null && running.isCancellable() && (task == null || task.shouldCancel(running))) {
            running.setState(cancelState);
            log(running, "cancelling");
        } else if (running != null) {
            log(running, "kept");
        }
    }

    /**
     * MUST be executed in synchronized region
     */
    private void cancelScheduledTasks(SgTask task, Queue<SgTask> queue) {
        // Only tasks ahead of the given one are examined, so in [A, B, N, C] for N just A and B
        // are checked. A null task, or one no longer in the queue, examines every entry.
        for (Iterator<SgTask> iterator = queue.iterator(); iterator.hasNext(); ) {
            SgTask scheduled = iterator.next();
            // Identity check, because the new task is itself in the queue after addTaskToQueue().
            if (scheduled == task) {
                break;
            }

            if (task == null || task.shouldCancel(scheduled)) {
                iterator.remove();
                scheduled.setState(SgTaskState.CANCELLED);
                scheduled.setCompleted(true);
                log(scheduled, "cancelled");
            } else {
                log(scheduled, "kept");
            }
        }
    }

    /**
     * Removes tasks from the head until the first task that applies to the data, and reports
     * whether any were removed. In [X no, Y yes, Z no], only X goes and Z stays, because checks
     * stop at Y.
     */
    final boolean cancelScheduledInapplicableTasks(Object data, Queue<SgTask> queue) {
        if (data == null || queue == null || queue.isEmpty()) {
            // no data loaded or no tasks scheduled
            return false;
        }

        boolean cancelled = false;

        for (Iterator<SgTask> iterator = queue.iterator(); iterator.hasNext(); ) {
            SgTask scheduled = iterator.next();
            if (scheduled.isApplicableFor(data)) {
                log(scheduled, "kept");
                // Later tasks may depend on what earlier ones do, so only the leading run of
                // inapplicable tasks is dropped.
                break;
            }

            iterator.remove();
            scheduled.setState(SgTaskState.CANCELLED);
            scheduled.setCompleted(true);
            log(scheduled, "cancelled");
            cancelled |= true;
        }

        return cancelled;
    }

    /**
     * A time to run of -1 means the task is due immediately.
     */
    public SgTask bootstrap(SgTaskScope scope, Object parameters) {
        return bootstrap(scope, -1, parameters);
    }

    /**
     * Returns null when the scheduler is shutting down and assumeRunning() throws; a rejected
     * bootstrap still comes back as a completed task.
     */
    public synchronized SgTask bootstrap(SgTaskScope scope, long timeToRun, Object parameters) {
        try {
            return schedule(scope, taskFactoryService.getBootstrapTaskName(), timeToRun, parameters);
        } catch (Exception e) {
            // SgException is thrown undeclared by assumeRunning()
            if (!(e instanceof SgException)) {
                // Rethrowing the Exception compiles without a throws clause because the try block
                // throws only unchecked exceptions.
                throw e;
            }
            logS(scope, "failed to schedule bootstrap task");
            log(e);
            return null;
        }
    }

    /**
     * Delayed tasks are added and the list is sorted in reverse natural order of SgTask. An
     * immediate task goes after the queued immediate tasks and before the delayed ones, and a
     * bootstrap goes before all of them. With [I1, D1], a new immediate N gives [I1, N, D1] and a
     * bootstrap B gives [B, I1, D1].
     */
    private Queue<SgTask> addTaskToQueue(Queue<SgTask> queue, SgTask task) {
        if (task.getTimeToRun() >= 0 || queue.isEmpty()) {
            // delayed task or empty queue: add and keep the queue sorted
            queue.add(task);
            // The cast works because every queue is a LinkedList, whether created in getQueue() or
            // built below.
            Collections.sort((LinkedList<SgTask>)queue, Collections.<SgTask>reverseOrder());
            return queue;
        }

        // immediate task goes after other immediate tasks (bootstrap goes first), before delayed ones
        Queue<SgTask> immediate = new LinkedList<SgTask>();
        Queue<SgTask> normal = new LinkedList<SgTask>();
        // Existing tasks keep their relative order while they are split into immediate and delayed
        // lists.
        if (isBootstrap(task)) {
            immediate.add(task);
        }
        while (!queue.isEmpty()) {
            if (queue.peek().getTimeToRun() < 0) {
                immediate.add(queue.poll());
            } else {
                normal.add(queue.poll());
            }
        }
        if (!isBootstrap(task)) {
            immediate.add(task);
        }
        immediate.addAll(normal);
        return immediate;

    }

    /* This code is synchronized from its callers */
    private Queue<SgTask> getQueue(SgTaskScope scope) {
        // Creates an empty queue for a scope the first time it is asked for, and the very first
        // call also starts the scheduler thread; callers already hold the monitor.
        ensureSchedulerIsRunning();

        if (!queues.containsKey(scope)) {
            queues.put(scope, new LinkedList<SgTask>());
        }

        return queues.get(scope);
    }

    /**
     * Lets the checked SgException escape without a throws clause; only SHUTTING_DOWN and SHUTDOWN
     * fail.
     */
    @SneakyThrows
    private void assumeRunning() {
        if (state != State.NOT_RUNNING && state != State.RUNNING) {
            throw new SgException("scheduler is not running");
        }
    }

    /**
     * Called under the scheduler monitor, so state changes before the thread starts and at most
     * one loop thread is ever created.
     */
    private void ensureSchedulerIsRunning() {
        if (state != State.NOT_RUNNING) {
            return;
        }

        // The thread is a daemon, so it does not keep the JVM running.
        state = State.RUNNING;
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.setName("sg-scheduler");
        thread.start();
    }

    /**
     * Rebuilds the scope's snapshot from the running task and the queue, keeping the previous
     * data, and publishes it to listeners of this scope and its ancestors. Does nothing unless the
     * state is RUNNING.
     */
    public synchronized void statusChanged(SgTaskScope scope) {
        if (state != State.RUNNING) {
            return;
        }

        SgTaskSchedulerSnapshot.Builder snapshot = SgTaskSchedulerSnapshot.builder();
        snapshot.fromSnapshot(snapshots.get(scope)).setScope(scope);

        updateSnapshot(scope, null, snapshot);

        snapshots.put(scope, snapshot.build());

        // With statusChanged set, ancestor listeners are refreshed too and see the new child view
        // in populateChildren().
        pushSnapshot(scope, true, false);
    }

    /**
     * Failures to load data are logged and not rethrown, so a task's success path in runTask()
     * carries on.
     */
    public synchronized void dataChanged(SgTask task) {
        if (state != State.RUNNING) {
            return;
        }

        SgTaskScope scope = task.getScope();
        try {
            // The data is loaded for the task's scope, not from the task.
            Object data = taskFactoryService.loadData(scope);
            dataChanged(scope, data);
        } catch (Throwable e) {
            log(task, "data load failed");
            log(e);
        }
    }

    /**
     * Publishes a new snapshot only when there is no previous one or the loaded data differs by
     * equals, and reaches listeners of the scope, its ancestors and its descendants.
     */
    private synchronized void dataChanged(SgTaskScope scope, Object data) {
        SgTaskSchedulerSnapshot previous = snapshots.get(scope);
        if (previous == null || !data.equals(previous.getData())) {
            SgTaskSchedulerSnapshot.Builder snapshot = SgTaskSchedulerSnapshot.builder();
            snapshot.fromSnapshot(previous).setScope(scope);
            updateSnapshot(scope, data, snapshot);
            snapshots.put(scope, snapshot.build());

            // Both flags are set, so descendant listeners are refreshed as well as ancestor
            // listeners.
            pushSnapshot(scope, true, true);
        }
    }

    /**
     * Fills the builder with the pending list, the running task's status and, if not null, new
     * data. When no task is running, the task status copied from the previous snapshot stays.
     */
    private SgTaskSchedulerSnapshot.Builder updateSnapshot(SgTaskScope scope, Object data, SgTaskSchedulerSnapshot.Builder snapshot) {
        SgTask task = running.get(scope);
        Collection<SgTaskStatus> pending = new ArrayList<SgTaskStatus>();

        SgTaskStatus taskStatus;

        // A task that the run loop has just moved to running is still PENDING until TaskWrapper
        // starts it, so it is listed first among pending tasks and not as the current task.
        if (task != null && task.getState() == SgTaskState.PENDING) {
            pending.add(task.getStatus());
            taskStatus = null;
        } else {
            taskStatus = task != null ? task.getStatus() : null;
        }

        if (queues.containsKey(scope)) {
            for (SgTask queuedTask : queues.get(scope)) {
                pending.add(queuedTask.getStatus());
            }
        }

        if (taskStatus != null) {
            SgTaskState state = task.getState();
            // Cancel states are shown as CANCELLED once the task has completed and as CANCELLING
            // while it is still winding down.
            if (state == SgTaskState.CANCELLED || state == SgTaskState.AUTO_CANCELLED || state == SgTaskState.SHUTDOWN) {
                if (task.isCompleted()) {
                    taskStatus = SgTaskStatus.builder().fromStatus(taskStatus).setState(SgTaskState.CANCELLED).build();
                } else {
                    taskStatus = SgTaskStatus.builder().fromStatus(taskStatus).setState(SgTaskState.CANCELLING).build();
                }
            }
        }

        snapshot.setPending(pending.toArray(new SgTaskStatus[pending.size()]));
        // Without this call, fromSnapshot() leaves the earlier task status in place, so the last
        // finished task stays visible.
        if (taskStatus != null) {
            snapshot.setTask(taskStatus);
        }
        if (data != null) {
            snapshot.setData(data);
        }

        return snapshot;
    }

    /**
     * Gives the calling thread its own unbounded queue of snapshots for the scope. Throws if this
     * thread already holds one for the scope or if the scheduler is shutting down.
     */
    public synchronized BlockingQueue<SgTaskSchedulerSnapshot> obtainQueue(SgTaskScope scope) throws SgException {
        assumeRunning();

        BlockingQueue<SgTaskSchedulerSnapshot> queue = new LinkedBlockingQueue<SgTaskSchedulerSnapshot>();

        // The queue is registered before the bootstrap so that snapshots caused by the bootstrap
        // already reach it.
        if (!pollQueues.containsKey(scope)) {
            pollQueues.put(scope, new HashMap<Thread, BlockingQueue<SgTaskSchedulerSnapshot>>());
        }

        if (pollQueues.get(scope).containsKey(Thread.currentThread())) {
            throw new SgException("poll queue already obtained by this thread for repository (" + scope + ")");
        }

        pollQueues.get(scope).put(Thread.currentThread(), queue);

        /* bootstrap */
        bootstrap(scope, QUEUE_LOAD_BOOTSTRAP);

        // Sends the current snapshot to this thread only; if the scope has no task status or data
        // yet, nothing arrives until the bootstrap publishes one.
        pushSnapshot(scope, Thread.currentThread());

        return queue;
    }

    /**
     * Only the calling thread's queue for the scope is dropped; other threads keep listening.
     */
    public synchronized void releaseQueue(SgTaskScope scope) {
        Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot>> scopePolls = pollQueues.get(scope);
        if (scopePolls == null) {
            return;
        }
        scopePolls.remove(Thread.currentThread());
        if (scopePolls.isEmpty()) {
            pollQueues.remove(scope);
        }
        // The release time is recorded even when other listeners remain, and hasListeners() uses
        // it for the QUEUE_TTL grace period.
        releaseTimes.put(scope, System.currentTimeMillis());
    }

    /**
     * The changed scope's own listeners are always refreshed, ancestor listeners on a status
     * change and descendant listeners on a data change; each gets the snapshot of its own scope.
     */
    private void pushSnapshot(SgTaskScope scope, boolean statusChanged, boolean dataChanged) {
        for (SgTaskScope pollScope : pollQueues.keySet()) {
            boolean isChild = pollScope.includes(scope);
            boolean isParent = scope.includes(pollScope);

            if (scope.equals(pollScope) || (statusChanged && isChild) || (isParent && dataChanged)) {
                pushSnapshot(pollScope, null);
            }
        }
    }

    /**
     * A null thread sends to every listener of the scope; otherwise only to that thread.
     */
    private void pushSnapshot(SgTaskScope targetScope, Thread thread) {
        Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot>> map = pollQueues.get(targetScope);
        if (map == null || map.isEmpty()) {
            return;
        }

        SgTaskSchedulerSnapshot snapshot = snapshots.get(targetScope);
        // Nothing is sent before a task status exists, or before data exists unless the snapshot
        // marks shutdown.
        if (snapshot == null || (!snapshot.isShutdown() && snapshot.getData() == null) || snapshot.getTask() == null) {
            return;
        }

        // Children are added only to the copy being sent; the stored snapshot stays without them.
        snapshot = populateChildren(snapshot);

        for (Thread current : map.keySet()) {
            // put() on an unbounded LinkedBlockingQueue does not wait, so holding the monitor here
            // does not block.
            if (thread == null || thread == current) {
                BlockingQueue<SgTaskSchedulerSnapshot> queue = map.get(current);
                try {
                    queue.put(snapshot);
                } catch (InterruptedException e) {
                    log(e);
                }
            }
        }
    }

    /**
     * Adds, keyed by scope.toString(), the factory's child view of every tracked descendant scope
     * that has a task status and data; returns the input unchanged when there are none.
     */
    private SgTaskSchedulerSnapshot populateChildren(SgTaskSchedulerSnapshot snapshot) {
        SgTaskScope parentScope = snapshot.getScope();
        Map<String, SgTaskSchedulerSnapshot> children = new HashMap<String, SgTaskSchedulerSnapshot>();

        for (SgTaskScope currentScope : snapshots.keySet()) {
            // Only strict descendants count; the scope itself is skipped.
            if (currentScope.equals(parentScope) || !parentScope.includes(currentScope)) {
                continue;
            }
            SgTaskSchedulerSnapshot current = snapshots.get(currentScope);
            if (current == null || current.getTask() == null || current.getData() == null) {
                continue;
            }
            // A null view leaves that descendant out.
            Object childView = taskFactoryService.getChildView(currentScope, current.getData());
            if (childView == null) {
                continue;
            }
            current = SgTaskSchedulerSnapshot.builder()
                    .fromSnapshot(current)
                    .setData(childView)
                    .build();
            children.put(currentScope.toString(), current);
        }

        if (children.isEmpty()) {
            return snapshot;
        }

        snapshot = SgTaskSchedulerSnapshot.builder()
                .fromSnapshot(snapshot)
                .setChildren(children)
                .build();

        return snapshot;
    }

    /**
     * Starts shutdown and returns a monitor that run() notifies once the executors are done; a
     * caller who wants to wait must synchronize on it and wait.
     */
    public synchronized Object shutdown() {
        state = State.SHUTTING_DOWN;

        // State is set first so that schedule() rejects new tasks while snapshots are marked
        // shutdown and pushed to the same-scope listeners.
        for (SgTaskScope scope : snapshots.keySet()) {
            SgTaskSchedulerSnapshot snapshot = snapshots.get(scope);
            snapshot = SgTaskSchedulerSnapshot.builder().fromSnapshot(snapshot).setShutdown(true).build();
            snapshots.put(scope, snapshot);
            pushSnapshot(scope, false, false);
        }

        // A null task makes cancelScheduledTasks() cancel every queued task.
        for (SgTaskScope scope : queues.keySet()) {
            /* clean all queues first, no incoming messages*/
            cancelScheduledTasks(null, queues.get(scope));
        }

        // Running tasks are only marked SHUTDOWN and stay in running; the loop waits until their
        // wrappers remove them.
        for (SgTaskScope scope : running.keySet()) {
            running.get(scope).setState(SgTaskState.SHUTDOWN);
        }
        // Wakes the loop so it can check whether it may exit.
        notify();

        return shutdownMonitor;
    }

    public synchronized boolean isShutdown() {
        return state == State.SHUTDOWN;
    }

    /**
     * Loop of the scheduler thread. Under the monitor it takes each free scope's due head task,
     * submits it, and waits until the earliest delayed task is due or until notify(). Since wait()
     * releases the monitor, schedule() and the wrappers can change the queues in the meantime.
     */
    @Override
    public void run() {
        for (; ; ) {
            log("waked up on changes in queues");

            synchronized (this) {
                // Exits only once every running task has finished, since their wrappers still need
                // the scheduler afterwards.
                if (state == State.SHUTTING_DOWN && running.isEmpty()) {
                    log("could shut down now, exiting");
                    break;
                }

                Set<SgTask> toRun = new HashSet<SgTask>();
                long time = System.currentTimeMillis();
                long waitFor = Long.MAX_VALUE;

                log("processing tasks queue");
                // A scope with an entry in running is skipped, which keeps it to one task at a
                // time.
                for (SgTaskScope scope : queues.keySet()) {
                    if (running.containsKey(scope)) {
                        logS(scope, "busy");
                        continue;
                    }
                    SgTask current = queues.get(scope).peek();
                    if (current == null) {
                        logS(scope, "queue empty");
                        continue;
                    }

                    // Times to run are absolute milliseconds and negative means now: at now=1000 a
                    // head due at 900 is started, one due at 1500 gives a 500 ms wait.
                    if (current.getTimeToRun() < 0 || (current.getTimeToRun() - time <= 0)) {
                        /* no delay, execute immediately */
                        queues.get(scope).poll();
                        toRun.add(current);
                        log(current, "will execute now");
                    } else {
                        /* current is delayed, check waitFor time */
                        log(current, "will execute in %sms", current.getTimeToRun() - time);
                        // Only heads are looked at, so the wait is the smallest delay among the
                        // heads of free scopes.
                        waitFor = Math.min(waitFor, current.getTimeToRun() - time);
                    }
                }

                // The task was already polled, so cancelScheduledTasks() checks the whole
                // remaining queue against it.
                for (SgTask run : toRun) {
                    log(run, "processing queue before execution");
                    // Before each start, queued tasks that the starting task's shouldCancel()
                    // selects are dropped.
                    cancelScheduledTasks(run, queues.get(run.getScope()));
                    running.put(run.getScope(), run);
                    statusChanged(run.getScope());
                    log(run, "executing");
                    getExecutorForTask(run.getScope(), run.getName()).execute(new TaskWrapper(this, run));
                }

                // Woken early by schedule(), cancelTask(), shutdown() and finished wrappers.
                try {
                    if (waitFor != Long.MAX_VALUE) {
                        log("will sleep for %sms", waitFor);
                        wait(waitFor);
                    } else {
                        log("will sleep until queues change");
                        wait();
                    }
                } catch (InterruptedException e) {
                    log(e);
                }
            }
        }

        // Listener state is cleared once the loop has ended.
        synchronized (this) {
            snapshots.clear();
            pollQueues.clear();
            releaseTimes.clear();
        }

        // Executors are shut down under their own lock but awaited outside any lock.
        List<ThreadPoolExecutor> executors = new ArrayList<ThreadPoolExecutor>();
        synchronized (this.executors) {
            for (Iterator<String> iterator = this.executors.keySet().iterator(); iterator.hasNext(); ) {
                String executorName = iterator.next();
                this.executors.get(executorName).shutdown();
                executors.add(this.executors.get(executorName));
            }
        }

        /*
        state is set outside the main lock
         */
        state = State.SHUTDOWN;

        // Each executor gets up to SHUTDOWN_TIMEOUT, one after another.
        try {
            log.info("waiting for all task to shut down");
            for (ThreadPoolExecutor executor : executors) {
                executor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            log.info(e.getMessage(), e);
        }
        log.info("all tasks have been shut down or timeout occurred");

        // Runs whether the executors finished or timed out.
        synchronized (shutdownMonitor) {
            shutdownMonitor.notifyAll();
        }
    }

    /**
     * Drops every idle scope without listeners, whatever its data; called by each wrapper when it
     * finishes.
     */
    @Override
    public synchronized void cleanup() {
        if (state != State.RUNNING) {
            log("no cleanup (%s)", state);
            return;
        }
        // Iterates over a copy because cleanup(scope, true) removes entries from queues.
        for (Iterator<SgTaskScope> iterator = new HashSet<SgTaskScope>(queues.keySet()).iterator(); iterator.hasNext(); ) {
            SgTaskScope scope = iterator.next();
            cleanup(scope, true);
        }
    }

    /**
     * With force the scope is dropped whenever it is idle and unlistened; otherwise only when the
     * factory says its data is not interesting.
     */
    private void cleanup(SgTaskScope scope, boolean force) {
        SgTaskSchedulerSnapshot snapshot = snapshots.get(scope);
        if (!isIdle(scope)) {
            // some threads are working on this scope
            return;
        }
        // A listener on an ancestor also keeps the scope, because populateChildren() builds the
        // ancestor's view from it.
        if (hasListeners(scope)) {
            // there're listeners to some snapshot of scope or its ancestor scopes
            return;
        }
        // Running entries and listener queues are not touched; only queue, snapshot and release
        // time go.
        if (force || !taskFactoryService.isInteresting(scope, snapshot.getData())) {
            queues.remove(scope);
            snapshots.remove(scope);
            releaseTimes.remove(scope);
            logS(scope, "not tracked (%s)", taskFactoryService.toString(scope, snapshot != null ? snapshot.getData() : null));
        }
    }

    /**
     * Walks from the scope through parent() until null. The first scope with a listener queue, or
     * released less than QUEUE_TTL ago, keeps it: released at 1000 and checked at 5000 gives 4000
     * < 10000, so it is kept.
     */
    private boolean hasListeners(SgTaskScope scope) {
        while (scope != null) {
            if (pollQueues.containsKey(scope)) {
                return true;
            }
            long currentTime = System.currentTimeMillis();
            Long releaseTime = releaseTimes.get(scope);

            if (releaseTime != null && currentTime - releaseTime < QUEUE_TTL) {
                return true;
            }
            scope = scope.parent();
        }
        return false;
    }

    /**
     * The scope, the name and the hash code modulo 1000 tell apart log lines of tasks with the
     * same name; the formatting is skipped when info logging is off.
     */
    private void log(SgTask task, String format, Object... params) {
        if (log.isInfoEnabled()) {
            log.info(String.format("[%s][%s-%03d] %s", task.getScope(), task.getName(), task.hashCode() % 1000, String.format(format, params)));
        }
    }

    /**
     * Package-visible entry to the private task logger for TaskWrapper.
     */
    final void logT(SgTask task, String format, Object... params) {
        log(task, format, params);
    }

    /**
     * Logs a task failure: cancellation is expected and gets its message only, anything else its
     * stack trace too.
     */
    final void handleException(Throwable error) {
        if (isCancelException(error, null)) {
            log.info("cancelled: " + error.getMessage());
        } else {
            log.error(error.getMessage(), error);
        }
    }

    /**
     * Scope-level log line, also used by TaskWrapper.
     */
    final void logS(SgTaskScope scope, String format, Object... params) {
        if (log.isInfoEnabled()) {
            log.info(String.format("[%s] %s", scope, String.format(format, params)));
        }
    }

    /**
     * Scheduler-level log line without scope or task prefix.
     */
    private void log(String format, Object... params) {
        if (log.isInfoEnabled()) {
            log.info(String.format(format, params));
        }
    }

    /**
     * Logs at info level with the stack trace.
     */
    private void log(Throwable error) {
        if (log.isInfoEnabled()) {
            log.info(error.getMessage(), error);
        }
    }

    /**
     * A task counts as a bootstrap only by its name matching the factory's bootstrap name.
     */
    private boolean isBootstrap(SgTask task) {
        return task != null && taskFactoryService.getBootstrapTaskName().equals(task.getName());
    }

    /**
     * Follows the cause chain: true as soon as one of the three cancellation exception types
     * appears, false at the end of the chain.
     */
    static boolean isCancelException(Throwable error, Set<Throwable> seen) {
        if (seen == null) {
            seen = new HashSet<Throwable>();
        }
        if (error == null) {
            return false;
        }
        // The cast to Object lets the instanceof compile whatever the declared type hierarchy of
        // SyncCancelledException is.
        if (error instanceof CancelledException || error instanceof SVNCancelException || ((Object) error) instanceof SyncCancelledException) {
            return true;
        } else if (seen.contains(error)) {
            return false;
        }
        return isCancelException(error.getCause(), seen);
    }

    /**
     * Lifecycle: NOT_RUNNING until the first getQueue(), RUNNING until shutdown(), SHUTTING_DOWN
     * until run() leaves its loop, then SHUTDOWN.
     */
    public enum State {
        NOT_RUNNING,
        RUNNING,
        SHUTTING_DOWN,
        SHUTDOWN
    }

    /**
     * Wraps a single task, isolating public scheduler implementation
     * from execution and rollback detail.
     *
    */
    static class TaskWrapper implements Runnable {
        /**
         * The wrapped task, also used for equality so cancelTask() can find the wrapper in a pool
         * queue.
         */
        @NotNull
        private final SgTask task;
        /**
         * Package-visible so the wrapper can reach the scheduler's maps under its monitor.
         */
        final SgTaskScheduler scheduler;

        public TaskWrapper(SgTaskScheduler scheduler, @NotNull SgTask task) {
            this.scheduler = scheduler;
            this.task = task;
        }

        /**
         * preRun runs outside the monitor, and the closing steps run under it whatever happened in
         * runTask().
         */
        public void run() {
            scheduler.taskFactoryService.preRun(task);
            try {
                runTask();
            } finally {
                synchronized (scheduler) {
                    scheduler.taskFactoryService.postRun(task);
                    // The final status is published while the task is still in running, so
                    // updateSnapshot() records its end state before the slot is freed.
                    scheduler.statusChanged(task.getScope());
                    scheduler.running.remove(task.getScope());
                    scheduler.cleanup();
                    scheduler.logT(task, "notifying scheduler upon completion");
                    scheduler.notify();
                }
            }
        }

        /**
         * First, under the monitor, refreshes the data while RUNNING and rejects a task that no
         * longer applies, without calling postRun. Then, outside the monitor, runs the task and
         * reloads the data. postRun gets the data read before the run, for rollback and post-run
         * steps.
         */
        public void runTask() {
            Object data;
            try {
                // Held while loading and checking data, so no other thread changes the scope's
                // snapshot in between.
                synchronized (scheduler) {
                    if (scheduler.state == SgTaskScheduler.State.RUNNING) {
                        scheduler.dataChanged(task.getScope(), scheduler.taskFactoryService.loadData(task.getScope()));
                    }
                    data = scheduler.snapshots.get(task.getScope()).getData();
                    boolean applicable = task.isApplicableFor(data);

                    // A rejected task is completed here and skips both rollback and post-run.
                    if (!applicable) {
                        scheduler.logT(task, "not applicable");
                        task.setState(SgTaskState.REJECTED);
                        task.setCompleted(true);
                        return;
                    }
                }

            } catch (Throwable t) {
                // Any error while loading the data ends the task as FAILED before it starts.
                scheduler.logT(task, "pre-run data load failed");
                scheduler.handleException(t);
                task.setState(SgTaskState.FAILED, t.getMessage());
                task.setCompleted(true);
                return;
            }

            try {
                // A task cancelled while it waited in the pool stops here with a cancel exception
                // instead of running.
                task.checkCancelled();
                scheduler.logT(task, "about to run");

                task.setState(SgTaskState.RUNNING);
                task.run(data);
                // Success is set only after the data is reloaded, so listeners see the new data
                // first.
                reloadData();
                task.setState(SgTaskState.SUCCESS);
                scheduler.logT(task, "run completed");

            } catch (Throwable t) {
                // On cancellation the state set by whoever cancelled is kept; only other errors
                // become FAILED with the message.
                if (SgTaskScheduler.isCancelException(t, null)) {
                    scheduler.logT(task, "run cancelled (%s)", task.getState());
                } else {
                    scheduler.logT(task, "run failed (%s)", task.getState());
                    scheduler.handleException(t);
                    task.setState(SgTaskState.FAILED, t.getMessage());
                }
            } finally {
                // Runs after success, failure and cancellation alike.
                postRun(data);
            }
        }

        /**
         * Goes through dataChanged(SgTask), which is a no-op unless RUNNING and logs load failures
         * instead of throwing.
         */
        private void reloadData() {
            scheduler.dataChanged(task);
        }
        /**
         * Rolls back if the task asks for it, then, while RUNNING, drops queued tasks that the
         * current data no longer supports and runs the task's own post-run step, and in every case
         * marks the task completed at the end.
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
                // Skipped during shutdown, when the snapshots may already be cleared.
                if (scheduler.state == SgTaskScheduler.State.RUNNING) {
                    Object currentData = scheduler.snapshots.get(task.getScope()).getData();

                    Queue<SgTask> pending = scheduler.queues.get(task.getScope());
                    // Uses the snapshot data as reloaded after the run or rollback.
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

                // Set last and under the monitor, so isIdle() sees the scope as free only after
                // the post-run steps.
                task.setCompleted(true);
            }
        }
        /**
         * Two wrappers are equal exactly when they wrap the same task instance.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TaskWrapper that = (TaskWrapper) o;

            return that.task == task;

        }
        /**
         * Consistent with equals, which compares the same task.
         */
        @Override
        public int hashCode() {
            return task.hashCode();
        }

    }

    /**
     * Simple custom {@link ThreadFactory} implementation
     * which names daemon threads after the executor they belong to.
     *
    */
    static class TrackingThreadFactory implements ThreadFactory {

        /**
         * Used only to name the threads.
         */
        private final String executorName;

        TrackingThreadFactory(String executorName) {
            this.executorName = executorName;
        }

        /**
         * Daemon threads, so pool threads do not keep the JVM running.
         */
        @Override
        public Thread newThread(@NotNull Runnable r) {
            final Thread thread = new Thread(r);
            // Names look like sg:core-123, the suffix being the thread's hash code modulo 1000.
            thread.setName(String.format("sg:%s-%03d", executorName, thread.hashCode() % 1000));
            thread.setDaemon(true);
            return thread;
        }
    }
}
