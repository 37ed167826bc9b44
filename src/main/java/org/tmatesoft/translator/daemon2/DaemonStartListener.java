/*
 * Callback interface that adds starting, started, interrupted and failed events for the shared
 * daemon to the binary install notifications.
 */
package org.tmatesoft.translator.daemon2;

import org.tmatesoft.translator.command.BinaryInstallListener;

public interface DaemonStartListener extends BinaryInstallListener {
    void onStarting();

    void onStarted(long pid);

    void onInterrupted();

    void onFailed();
}
