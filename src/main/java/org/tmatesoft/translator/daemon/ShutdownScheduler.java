/*
 * Delays a daemon shutdown and drops it if any activity is recorded in the meantime. Each
 * scheduleShutdown call records activity and keeps the returned value. When the delay ends, the
 * task shuts down only if the daemon's last activity still equals that value. The single scheduler
 * thread is created on the first call and marked daemon, so it never keeps the JVM alive.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.ProductVersion;

public class ShutdownScheduler {

    final Daemon controller;
    private ScheduledExecutorService executor;

    public ShutdownScheduler(Daemon controller) {
        this.controller = controller;
    }

    public synchronized void scheduleShutdown(final long delay, final boolean force) {
        // The executor is created inside the synchronized method, so concurrent first calls share
        // one executor.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @NotNull
                @Override
                public Thread newThread(@NotNull Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setName(ProductVersion.getInstance().getProgramName() + "-shutdown-scheduler");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        // The value recorded here is compared with getLastActivity when the task fires; any other
        // value at that moment makes the run do nothing.
        final long scheduledRevision = controller.recordActivity();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // shut down only if nothing happened since the shutdown was scheduled
                boolean mayShutdown = scheduledRevision == controller.getLastActivity();
                if (mayShutdown) {
                    getController().requestShutdown(force);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @NotNull
    final Daemon getController() {
        return controller;
    }
}
