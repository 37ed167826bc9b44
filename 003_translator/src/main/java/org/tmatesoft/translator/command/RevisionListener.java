package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Per-revision callbacks between onStart and onStop, keyed by an int revision number; EMPTY
 * discards them all.
 */
public interface RevisionListener {

    public static final RevisionListener EMPTY = new EmptyRevisionListener();

    public void onStart();
    public void onRevisionStart(int number);
    public void onRevisionEnd(int number);
    public void onRevisionTime(int number, long time);
    public void onRevisionError(int number, TranslatorException error);
    public void onRevisionSkipped(int number);
    public void onRevisionDone(int number);
    public void onRevisionUpdated(int number);
    public void onRevisionFailed(int number);
    public void onStop();

}
