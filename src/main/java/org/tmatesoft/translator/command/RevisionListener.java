package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Callbacks of a daemon shutdown between onStart and onStop, keyed by the daemon's pid; EMPTY
 * discards them all.
 */
public interface RevisionListener {

    public static final RevisionListener EMPTY = new EmptyRevisionListener();

    public void onStart();
    public void reportNotRunning(int pid);
    public void reportShutdownRequest(int pid);
    public void reportBusy(int pid, long sleepMillis);
    public void reportError(int pid, TranslatorException error);
    public void reportTimeout(int pid);
    public void reportKilled(int pid);
    public void reportKillFailed(int pid);
    public void reportExitRequested(int pid);
    public void onStop();

}
