/*
 * Wraps a socket as a packet channel. On the first send or receive it builds a PacketStream over
 * the socket's streams using the current encoding, UTF-8 unless changed, and reuses it for later
 * calls. close2 closes the stream and the socket and drops the channel. setEncoding only affects a
 * channel created after the call.
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

public class SocketConnection {

    private Socket socket;
    private PacketStream channel;
    private String encoding;

    public SocketConnection(@NotNull Socket socket) {
        setSocket(socket);
        setEncoding("UTF-8");
    }

    private void setSocket(@NotNull Socket socket) {
        this.socket = socket;
    }

    public void setTimeout(int millis) {
        try {
            // With SO_TIMEOUT set, a blocking read in receive fails after the given milliseconds,
            // and 0 disables the timeout; failing to set it is only logged.
            getSocket().setSoTimeout(millis);
        } catch (SocketException e) {
            org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
        }
    }

    public void setEncoding(@NotNull String encoding) {
        this.encoding = encoding;
    }

    public void send(Packet packet)
            throws org.tmatesoft.translator.util.TranslatorException {
        getChannel().send(packet);
    }

    @NotNull
    public Packet receive()
            throws org.tmatesoft.translator.util.TranslatorException {
        return getChannel().receive();
    }

    public void close2() {
        try {
            // Closing a connection that was never used first creates the channel over the socket's
            // streams, then closes it; any failure is logged.
            getChannel().close();
        } catch (org.tmatesoft.translator.util.TranslatorException e) {
            org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
        }
        if (getSocket() != null) {
            try {
                getSocket().close();
            } catch (IOException e) {
                org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
            }
        }
        // Cleared so that a later send or receive builds a new channel instead of reusing the
        // closed one.
        channel = null;
    }

    @NotNull
    private Socket getSocket() {
        return socket;
    }

    @NotNull
    private PacketStream getChannel() throws org.tmatesoft.translator.util.TranslatorException {
        // Created lazily, so the encoding in effect at the first send or receive is the one used.
        if (channel == null) {
            final InputStreamReader reader;
            final OutputStreamWriter writer;

            try {
                reader = new InputStreamReader(getSocket().getInputStream(), getEncoding());
                writer = new OutputStreamWriter(getSocket().getOutputStream(), getEncoding());
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }

            channel = new PacketStream(reader, writer);
        }
        return channel;
    }

    @NotNull
    private String getEncoding() {
        return encoding;
    }
}
