/*
 * Declares a receiver of sync messages and a shared default instance of it.
 */
package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;

/**
 * Receives sync messages.
 */
public interface SyncMessageSink {

    SyncMessageSink NO_OP = new NoOpSyncMessageSink();

    void accept(@NotNull SyncMessage message);
}
