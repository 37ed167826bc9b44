package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

/**
 * The SVN side refused the changes pushed to a ref; the message is the server's reason.
 */
public class RefRejectedException extends TranslatorException {

    public RefRejectedException(@Nullable String message, Object... args) {
        super((Throwable) null, message, args);
    }

    public RefRejectedException(@Nullable Throwable cause, @Nullable String message) {
        super(cause, message);
    }
}
