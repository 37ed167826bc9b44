/*
 * Runs a background job for the Daemon on its pool, logging any throwable so the finally block
 * always decrements runningCommands and then lets the daemon attempt an unforced shutdown.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.AppLogger;

class AsyncTask implements Runnable {
    final Runnable task;
    final Daemon daemon;

    AsyncTask(Daemon daemon, Runnable task) {
        this.daemon = daemon;
        this.task = task;
    }

    public void run() {
        try {
            task.run();
        } catch (Throwable ex) {
            AppLogger.getLogger().info(ex);
        } finally {
            int commands = daemon.runningCommands.decrementAndGet();
            AppLogger.getLogger().info("Async command completed, commands remains: %s.", commands);
            daemon.requestShutdown(false);
        }
    }
}
