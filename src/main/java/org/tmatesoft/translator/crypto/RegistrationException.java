package org.tmatesoft.translator.crypto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A registration key could not be read, built or decoded.
 */
public class RegistrationException extends Exception {

    public RegistrationException(@NotNull String message) {
        super(message);
    }

    public RegistrationException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
