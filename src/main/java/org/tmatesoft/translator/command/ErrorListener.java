/*
 * Receives start, finish and error notices, plus unregistered-key reports carrying maxRevision and
 * limit; EMPTY ignores them all.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.crypto.RegistrationData;

public interface ErrorListener {

    public static final ErrorListener EMPTY = new EmptyErrorListener();

    public void onStart();
    public void onUnregistered(RegistrationData key, int maxRevision, int limit);
    public void onFinish();
    public void onError();

}
