/*
 * No-op ProgressListener behind ProgressListener.EMPTY, so callers can report progress and errors
 * without any null check.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.crypto.RegistrationData;

final class EmptyProgressListener implements ProgressListener {

    public void onStart() {
    }

    public void onProgress(RegistrationData key, int currentKeyIndex, int totalKeys, int totalSteps) {
    }

    public void onStop() {
    }

    public void onError() {
    }

}
