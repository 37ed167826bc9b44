package org.tmatesoft.translator.protocol;

import org.jetbrains.annotations.Nullable;

/**
 * Receives the intermediate packets (progress messages) of a request/reply exchange.
 */
public interface PacketListener {

    void onPacket(@Nullable Packet packet);
}
