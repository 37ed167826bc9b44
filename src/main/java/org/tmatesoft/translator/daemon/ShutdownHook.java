/*
 * JVM shutdown hook that, when pid info is set, takes the pid file lock and has the daemon delete
 * the pid file if it still holds the daemon's own info. A TranslatorException from locking or
 * deleting is ignored, and any lock taken is released.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.SharedFileLock;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * ShutdownHook - deletes the pid file on exit signal.
 */
final class ShutdownHook extends Thread {
    private DaemonInfo pidInfo;
    final Daemon daemon;

    public ShutdownHook(Daemon daemon, DaemonInfo pidInfo) {
        super();
        this.daemon = daemon;
        this.pidInfo = pidInfo;
    }

    private DaemonInfo getPidInfo() {
        return pidInfo;
    }

    public void run() {
        if (getPidInfo() == null) {
            return;
        }
        SharedFileLock pidFileLock = null;
        try {
            pidFileLock = daemon.getPidFile().getLock();
            daemon.deletePidFile();
        } catch (TranslatorException ex) {
        } finally {
            if (pidFileLock != null) {
                pidFileLock.release();
            }
        }
    }
}
