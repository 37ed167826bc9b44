package org.tmatesoft.subgit.stash.web;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Passes text through to the response writer and counts the characters, so the poll loop can limit
 * data per request.
 */
class CountingWriter extends Writer {

    private final Writer delegate;

    private long count;

    final SgMirrorServlet servlet;

    public CountingWriter(SgMirrorServlet servlet, Writer delegate) {
        this.servlet = servlet;
        this.delegate = delegate;
    }

    public void write(@NotNull char[] cbuf, int off, int len) throws IOException {
        delegate.write(cbuf, off, len);

        // Never reset. Each poll chunk uses a new instance.
        count += len;
    }

    // Terminates the written chunk with a line break, but only if anything was written.
    public void flush() throws IOException {
        if (count > 0) {
            delegate.write("\r\n");
            delegate.flush();
        }
    }

    // The underlying response writer stays open.
    public void close() {}

    public long getCount() {
        return count;
    }

}
