package com.shared.lib.core.errors;

import org.jetbrains.annotations.Nullable;

/**
 * A value does not have the expected form: a URL, a path pattern, a note or reference text.
 */
public class MalformedDataException extends CoreException {

    public MalformedDataException(@Nullable String message) {
        super(message);
    }

    public MalformedDataException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
