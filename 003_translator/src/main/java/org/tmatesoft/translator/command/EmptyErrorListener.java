package org.tmatesoft.translator.command;

import org.tmatesoft.translator.crypto.RegistrationData;

/**
 * Stateless no-op behind ErrorListener.EMPTY; errors and cancellation are dropped.
 */
final class EmptyErrorListener implements ErrorListener {

    public void onStart() {
    }

    public void onError(RegistrationData key, int currentKeyIndex, int totalKeys) {
    }

    public void onStop() {
    }

    public void onCancel() {
    }

}
