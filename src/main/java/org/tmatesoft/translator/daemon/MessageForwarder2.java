/*
 * Adapts sync messages to the daemon environment: each accepted message is sent as its `toString`
 * text through `sendMessage`. `FetchCommand2` wraps it in a `DelegatingSyncListener` to stream
 * fetch progress back to the caller.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageSink;

public class MessageForwarder2 implements SyncMessageSink {

    @NotNull
    private final DaemonEnvironment environment;

    public MessageForwarder2(@NotNull DaemonEnvironment environment) {
        this.environment = environment;
    }

    public void accept(@NotNull SyncMessage message) {
        environment.sendMessage(message.toString());
    }

}
