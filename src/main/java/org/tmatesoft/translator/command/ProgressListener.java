/*
 * Reports progress per registration key, giving the current key's index among totalKeys and a step
 * count; EMPTY ignores every call.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.crypto.RegistrationData;

public interface ProgressListener {

    public static final ProgressListener EMPTY = new EmptyProgressListener();

    public void onStart();
    public void onProgress(RegistrationData key, int currentKeyIndex, int totalKeys, int totalSteps);
    public void onStop();
    public void onError();

}
