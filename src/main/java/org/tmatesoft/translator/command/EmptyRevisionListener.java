package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Stateless no-op behind RevisionListener.EMPTY; every body is empty, so errors passed to
 * reportError are dropped.
 */
final class EmptyRevisionListener implements RevisionListener {

    public void reportTimeout(int pid) {
    }

    public void onStart() {
    }

    public void reportShutdownRequest(int pid) {
    }

    public void reportError(int pid, TranslatorException error) {
    }

    public void reportNotRunning(int pid) {
    }

    public void reportKillFailed(int pid) {
    }

    public void reportExitRequested(int pid) {
    }

    public void reportKilled(int pid) {
    }

    public void reportBusy(int pid, long sleepMillis) {
    }

    public void onStop() {
    }

}
