/*
 * wrap hands back an existing TranslatorException unchanged, create formats only when given
 * arguments, and wrapping an IOException keeps it as the cause with no message of its own.
 */
package org.tmatesoft.translator.util;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Errors keep the message the user is shown: a wrapped program error is passed on unchanged.
 */
public class TranslatorExceptionTest {

    @Test
    public void wrapKeepsProgramErrorsAndFormatsOnlyWithArguments() {
        TranslatorException error = CommandException.create("Unknown option '%s'", "-x");
        assertSame(error, TranslatorException.wrap(error));
        assertEquals("Unknown option '-x'", error.getMessage());
        // Without arguments the text is not formatted; String.format would throw on "% d" with
        // nothing to fill it.
        assertEquals("100% done", TranslatorException.create("100% done").getMessage());

        IOException cause = new IOException("disk full");
        TranslatorException wrapped = TranslatorException.wrap(cause);
        assertNull(wrapped.getMessage());
        assertSame(cause, wrapped.getCause());
    }
}
