/*
 * No-op ErrorListener behind ErrorListener.EMPTY; start, finish, error and unregistered-key
 * callbacks are all ignored.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.crypto.RegistrationData;

final class EmptyErrorListener implements ErrorListener {

    public void onStart() {
    }

    public void onUnregistered(RegistrationData key, int maxRevision, int limit) {
    }

    public void onFinish() {
    }

    public void onError() {
    }

}
