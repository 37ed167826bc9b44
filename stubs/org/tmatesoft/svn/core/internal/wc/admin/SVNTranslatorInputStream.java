// Stands in for the SVN library's class SVNTranslatorInputStream.
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Reads a stream with every line ending (LF, CRLF or CR) replaced by the given one. Read failures
 * are thrown as {@link UncheckedIOException}.
 */
public class SVNTranslatorInputStream extends InputStream {

    private final InputStream source;
    private final byte[] eol;
    private int pending = -1;
    private int eolPosition = -1;

    /**
     * Keywords are not expanded: the map and the expand flag are accepted for the callers' sake.
     * With repair off a stream whose line endings already differ is still normalised.
     */
    public SVNTranslatorInputStream(InputStream source, byte[] eol, boolean repair, Map keywords, boolean expand) {
        this.source = source;
        this.eol = eol;
    }

    @Override
    public int read() {
        try {
            if (eol == null || eol.length == 0) {
                return source.read();
            }
            if (eolPosition >= 0) {
                int b = eol[eolPosition++];
                if (eolPosition >= eol.length) {
                    eolPosition = -1;
                }
                return b & 0xFF;
            }
            int b = pending >= 0 ? pending : source.read();
            pending = -1;
            if (b == '\r') {
                int next = source.read();
                if (next != '\n') {
                    pending = next < 0 ? -1 : next;
                }
                return startEol();
            } else if (b == '\n') {
                return startEol();
            }
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int startEol() {
        eolPosition = eol.length > 1 ? 1 : -1;
        return eol[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        int count = 0;
        while (count < length) {
            int b = read();
            if (b < 0) {
                break;
            }
            buffer[offset + count++] = (byte) b;
        }
        return count == 0 ? -1 : count;
    }

    @Override
    public void close() {
        try {
            source.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
