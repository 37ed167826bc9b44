package org.tmatesoft.translator.command;

import org.tmatesoft.translator.crypto.RegistrationData;

/**
 * Per-key error and cancel callbacks for registration keys; EMPTY ignores them.
 */
public interface ErrorListener {

    public static final ErrorListener EMPTY = new EmptyErrorListener();

    public void onStart();
    public void onError(RegistrationData key, int currentKeyIndex, int totalKeys);
    public void onStop();
    public void onCancel();

}
