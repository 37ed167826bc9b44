package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.Nullable;

/**
 * The SVN repository failed or refused an operation of the translation.
 */
public class SvnRemoteException extends CoreException {

    public SvnRemoteException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
