package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

/**
 * The operation was cancelled by the user or by a shutdown request.
 */
public class CancelledException extends TranslatorException {

    public CancelledException(@Nullable String message) {
        super((Throwable) null, message);
    }

    public CancelledException(@Nullable Throwable cause, @Nullable String message) {
        super(cause, message);
    }
}
