/*
 * Sends and receives packets over a reader and writer pair. send writes one packet's S-expression
 * text and flushes it; receive parses exactly one top-level expression from the shared reader, so
 * successive calls read successive packets. close closes both ends and logs failures rather than
 * throwing them.
 */
package org.tmatesoft.translator.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public class PacketStream {

    private Reader reader;
    private Writer writer;

    public PacketStream(@NotNull Reader reader, @NotNull Writer writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public void send(@NotNull Packet packet)
            throws org.tmatesoft.translator.util.TranslatorException {
        try {
            packet.write(getWriter());
            // Flushing pushes the packet out immediately instead of leaving it in a writer buffer
            // while the peer waits.
            getWriter().flush();
            org.tmatesoft.translator.log.AppLogger.getLogger().info("Sent '%s'.", packet);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    public Packet receive()
            throws org.tmatesoft.translator.util.TranslatorException {
        // Blocks until one complete top-level expression has been read; end of stream before that
        // raises a "Malformed data." TranslatorException.
        final SExpression root = parse(getReader());
        org.tmatesoft.translator.log.AppLogger.getLogger().info("Read '%s'.", root);
        return new Packet(root);
    }

    public void close() {
        closeQuietly(getReader());
        closeQuietly(getWriter());
    }

    @NotNull
    private SExpression parse(@NotNull Reader reader)
            throws org.tmatesoft.translator.util.TranslatorException {
        final SExpressionParser parser = new SExpressionParser();
        return parser.parse(reader);
    }

    @NotNull
    private Writer getWriter() {
        return writer;
    }

    @NotNull
    private Reader getReader() {
        return reader;
    }

    /**
     * A failure closing the reader is logged, so the writer is still closed afterwards.
     */
    private void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
            }
        }
    }
}
