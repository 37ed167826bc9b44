package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

/**
 * The repository's stored registration settings cannot be read or their signature does not match.
 */
public class SettingsReadException extends TranslatorException {

    public SettingsReadException(@Nullable Throwable cause, @Nullable String message, Object... args) {
        super(cause, message, args);
    }
}
