/*
 * Discards every SyncMessage it accepts; being package-private, it can be created only by code in
 * this package.
 */
package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;

final class NoOpSyncMessageSink implements SyncMessageSink {

    @SuppressWarnings("unused")
    public void accept(@NotNull SyncMessage message) {
        // NO OP
    }
}
