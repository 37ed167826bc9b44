package com.bridge.core.config.error;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A layout binding that cannot be made from the given source and target.
 */
public class RootInfoException extends TranslatorException {

    public RootInfoException(@Nullable String message, Object... args) {
        super(message, args);
    }
}
