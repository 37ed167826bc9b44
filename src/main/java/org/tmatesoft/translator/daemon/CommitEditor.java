package org.tmatesoft.translator.daemon;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.setup.MirrorSync;
import org.tmatesoft.translator.sync.MessageDispatcher;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.SyncMessage;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorMessageException;

/**
 * Sync queue of a remote mirror. One thread runs the queued tasks one after another: fetches from
 * SVN (inbound), sends of Git commits to SVN (outbound) or both. Requests that wait copy the
 * task's sync messages to their listener as they come; background requests are dropped when a
 * task of the same kind is already waiting.
 */
public class CommitEditor extends Thread implements SyncQueue {

    private static final long POLL_INTERVAL_MS = 100L;

    @NotNull
    final Daemon daemon;
    @NotNull
    final MirrorSync engine;
    @NotNull
    private final TaskQueue tasks = new TaskQueue();
    private volatile boolean closed;

    public CommitEditor(@NotNull Daemon daemon, @NotNull MirrorSync engine) {
        super(engine.getWorkingDir().getAbsolutePath());
        // A daemon thread, so it never blocks JVM exit.
        setDaemon(true);
        this.daemon = daemon;
        this.engine = engine;
    }

    /**
     * Translates the pushed ref updates to SVN before the push is accepted.
     */
    public void preReceive(List accepted, @NotNull SyncListener listener) throws TranslatorException {
        BlockingQueue results = new LinkedBlockingQueue();
        runAndForward(new FetchTask(this, accepted == null ? Collections.emptyList() : accepted, results), results, listener);
    }

    /**
     * Sends what the push left behind, in the background.
     */
    public void postReceive() {
        if (!tasks.hasOutbound()) {
            schedule(new RecoveryTask(this));
        }
    }

    /**
     * A mirror has no SVN hooks; transactions are not expected here.
     */
    public void addTransaction(String revision) throws TranslatorMessageException {
        AppLogger.getLogger().info("Ignoring transaction '%s': repository is a remote mirror.", revision);
    }

    /**
     * Fetches from SVN and waits, reporting progress to the listener.
     */
    public void onTranslationStarted(@NotNull SyncListener listener) throws TranslatorException {
        BlockingQueue results = new LinkedBlockingQueue();
        runAndForward(new CollectingTask(this, results), results, listener);
    }

    /**
     * Fetches from SVN in the background.
     */
    public void cancel() {
        if (!tasks.hasInbound()) {
            schedule(new CollectingTask(this, null));
        }
    }

    public void onTranslationFinished(@NotNull SyncListener listener) {
    }

    public void push(@NotNull SyncListener listener) throws TranslatorException {
        BlockingQueue results = new LinkedBlockingQueue();
        runAndForward(new FetchTask(this, Collections.emptyList(), results), results, listener);
    }

    /**
     * Syncs both ways in the background.
     */
    public void fetchAndReset() {
        if (!tasks.hasOutbound()) {
            schedule(new NotifyTask(this));
        }
    }

    public void close() {
        closed = true;
        interrupt();
    }

    public boolean isIdle() {
        return tasks.isIdle();
    }

    public void run() {
        while (!closed) {
            try {
                // Waits for a request at most the fetch interval; with none, new revisions are
                // fetched from SVN in the background.
                long interval = engine.getTimeoutSeconds();
                TimedFuture task = tasks.runNext(interval > 0 ? interval * 1000 : -1);
                if (task != null && task.getFailure() != null) {
                    AppLogger.getLogger().info(task.getFailure());
                }
                if (task == null) {
                    if (interval > 0) {
                        cancel();
                    }
                    continue;
                }
                // As after every sync: the licence is checked, and an idle daemon may shut down.
                daemon.checkLicense();
                if (tasks.isIdle()) {
                    daemon.requestShutdown(false, ShutdownReason.IDLE);
                }
            } catch (TranslatorException e) {
                // interrupted while waiting: closed, or a spurious wake-up
                AppLogger.getLogger().info(e);
            }
        }
    }

    /**
     * Called by each task when it ends, failed or not.
     */
    void finish() {
        AppLogger.getLogger().info("Sync task finished, queue for '%s'.", getName());
    }

    @Nullable
    private TimedFuture schedule(@NotNull Callable task) {
        TimedFuture future = new TimedFuture(task);
        try {
            tasks.enqueue(future);
            return future;
        } catch (TranslatorException e) {
            AppLogger.getLogger().info(e, "Failed to schedule %s", task);
            return null;
        }
    }

    /**
     * Queues the task, hands its messages to the listener until it ends, and rethrows its failure.
     */
    private void runAndForward(@NotNull Callable task, @NotNull BlockingQueue results, @NotNull SyncListener listener) throws TranslatorException {
        TimedFuture future = new TimedFuture(task);
        tasks.enqueue(future);
        MessageDispatcher dispatcher = new MessageDispatcher(listener);
        try {
            boolean done;
            do {
                done = tasks.awaitTask(future, POLL_INTERVAL_MS);
                for (Object message = results.poll(); message != null; message = results.poll()) {
                    dispatcher.accept((SyncMessage) message);
                }
            } while (!done);
        } catch (InterruptedException e) {
            throw TranslatorException.wrap(e);
        }
        if (future.getFailure() != null) {
            throw TranslatorException.wrap(future.getFailure());
        }
    }
}
