package com.shared.git.core.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Log sink that the library helpers write to; the application installs its own.
 */
public interface TranslatorLog {

    void logInfo(@Nullable String message);

    void logInfoWithError(@Nullable String message, @NotNull Throwable error);
}
