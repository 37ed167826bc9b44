package com.shared.lib.core.errors;

import org.jetbrains.annotations.Nullable;

/**
 * Carries a cancellation request through library code, which knows nothing of the program's own
 * cancellation error.
 */
public class SyncCancelledException extends CoreException {

    public SyncCancelledException(@Nullable String message) {
        super(message);
    }
}
