/*
 * Each report callback returns immediately and no field exists, so repeated or out-of-order calls,
 * such as endReport before beginReport, change nothing.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;

/**
 * Stateless no-op behind LicenseListener.EMPTY: an uninstall run with it reports nothing.
 */
final class EmptyLicenseListener implements LicenseListener {

    public void beginReport() {
    }

    public void endReport() {
    }

    /**
     * Layouts passed to either record method are never read, so a null layout is accepted without
     * error.
     */
    public void recordAlreadyRemoved(GitRepositoryLayout layout) {
    }

    public void recordRemoved(GitRepositoryLayout layout) {
    }

    public void warnMissingConfiguration() {
    }

    public void reportRemovedHooks() {
    }

    public void reportRemovedFromSubversion() {
    }

    public void reportAlreadyRemovedFromSubversion() {
    }

    public void reportUnregistered(DaemonHome home) {
    }

    public void reportSyncEnded() {
    }

}
