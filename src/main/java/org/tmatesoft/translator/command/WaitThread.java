/*
 * A thread that marks itself finished as soon as it starts running and then blocks until release
 * is called; TranslatorContext treats a started instance as a cancel request.
 */
package org.tmatesoft.translator.command;

import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.translator.log.AppLogger;

public class WaitThread extends Thread {

    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Guarded by this object's monitor, which release and run both lock.
     */
    private boolean released = false;

    public boolean isFinished() {
        return finished.get();
    }

    public synchronized void release() {
        released = true;
        notifyAll();
    }

    @Override
    public void run() {
        // Flag is raised as soon as the thread starts; the thread then blocks until released.
        finished.set(true);

        synchronized (this) {
            // The loop re-checks after spurious wakeups, and an interrupt is only logged, so only
            // release ends the thread.
            while (!released) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    AppLogger log = AppLogger.getLogger();
                    log.info(ex);
                }
            }
        }
    }

}
