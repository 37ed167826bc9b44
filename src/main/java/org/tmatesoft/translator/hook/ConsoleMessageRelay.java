/*
 * Relays daemon packets to the console while a hook waits for the daemon's reply. Packets whose
 * getCommand2 is MESSAGE have the string returned by getString for {1, 0} printed as an error
 * message. Null packets, other packets and null strings are ignored.
 */
package org.tmatesoft.translator.hook;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketListener;
import org.tmatesoft.translator.protocol.PacketType;

class ConsoleMessageRelay implements PacketListener
{

    private final ConsoleReporter console;

    public ConsoleMessageRelay(ConsoleReporter console) {
        this.console = console;
    }

    public void onPacket(@Nullable Packet packet) {
        if (packet != null && packet.getCommand2() == PacketType.MESSAGE) {
            String message = packet.getString(new int[]{1, 0});
            if (message != null) {
                console.printErrorMessage(message);
            }
        }
    }

}
