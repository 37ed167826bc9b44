/*
 * Turns MESSAGE packets from the daemon into sync messages for a sink. The text at index path {1,
 * 0} is trimmed, parsed and passed on.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync.SyncMessage;
import org.tmatesoft.translator.event.SyncMessageParser;
import org.tmatesoft.translator.sync.SyncMessageSink;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketListener;
import org.tmatesoft.translator.protocol.PacketType;

/**
 * Forwards received messages to specified synchronization delegate.
 *
 */
class MessageForwarder implements PacketListener {

  private final SyncMessageSink listener;

  MessageForwarder(@NotNull SyncMessageSink listener) {
    this.listener = listener;
  }

  public void onPacket(@Nullable Packet response) {
    // Packets of other types, packets without text, and text the parser returns null for are all
    // ignored without notice.
    if (response != null && response.getCommand2() == PacketType.MESSAGE) {
      final String responseString = response.getString(new int[]{1, 0});
      if (responseString != null) {
        final SyncMessage message = SyncMessageParser.parse(responseString.trim());
        if (message != null) {
          this.listener.accept(message);
        }
      }
    }
  }

}
