package org.tmatesoft.translator.command;

import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;

/**
 * Stateless no-op behind LicenseListener.EMPTY; expired or invalid results passed here go
 * unreported.
 */
final class EmptyLicenseListener implements LicenseListener {

    public void onStart() {
    }

    public void onStop() {
    }

    public void onLayoutDetected(GitRepositoryLayout layout) {
    }

    public void onLayoutRemoved(GitRepositoryLayout layout) {
    }

    public void onCheck() {
    }

    public void onExpired() {
    }

    public void onValid() {
    }

    public void onInvalid() {
    }

    public void onHomeDetected(DaemonHome home) {
    }

    public void onFinish() {
    }

}
