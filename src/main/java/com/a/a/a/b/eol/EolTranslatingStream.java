/*
 * Wraps a source stream in SVNKit's translating stream, so reading yields the source with each
 * line ending rewritten to LF or CRLF. Every read and close call is passed straight to that
 * translator.
 */
package com.a.a.a.b.eol;

import com.tools.vcs.bridge.core.text.LineEnding;

import java.io.InputStream;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.internal.wc.admin.SVNTranslatorInputStream;

public class EolTranslatingStream extends InputStream {
    private final SVNTranslatorInputStream translator;

    /**
     * Any target other than LF produces CRLF bytes.
     */
    public EolTranslatingStream(InputStream source, LineEnding targetEol) {
        translator = new SVNTranslatorInputStream(source,
                targetEol == LineEnding.LF ? SVNProperty.EOL_LF_BYTES : SVNProperty.EOL_CRLF_BYTES,
                true, null, true);
    }

    @Override
    public int read() {
        return translator.read();
    }

    @Override
    public int read(byte[] buffer) {
        return translator.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int limit) {
        return translator.read(buffer, offset, limit);
    }

    @Override
    public void close() {
        translator.close();
    }
}
