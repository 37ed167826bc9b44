package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Stateless no-op behind RevisionListener.EMPTY; every body is empty, so errors passed to
 * onRevisionError are dropped.
 */
final class EmptyRevisionListener implements RevisionListener {

    public void onRevisionSkipped(int number) {
    }

    public void onStart() {
    }

    public void onRevisionEnd(int number) {
    }

    public void onRevisionError(int number, TranslatorException error) {
    }

    public void onRevisionStart(int number) {
    }

    public void onRevisionUpdated(int number) {
    }

    public void onRevisionFailed(int number) {
    }

    public void onRevisionDone(int number) {
    }

    public void onRevisionTime(int number, long time) {
    }

    public void onStop() {
    }

}
