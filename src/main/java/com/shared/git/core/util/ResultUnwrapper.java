package com.shared.git.core.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks of what the code takes for granted. A failed check is a defect of the program, not of the
 * user's data, so it is raised as an unchecked {@link IllegalStateException}.
 */
public class ResultUnwrapper {

    @Nullable
    private static volatile TranslatorLog log;

    private ResultUnwrapper() {
    }

    /**
     * Sets the log that failed checks are reported to.
     */
    public static void install(@Nullable TranslatorLog translatorLog) {
        log = translatorLog;
    }

    public static void check(boolean condition) {
        check(condition, "Assertion failed");
    }

    public static void check(boolean condition, @NotNull String message) {
        if (!condition) {
            throw failed(message);
        }
    }

    /**
     * Returns the value when it is not null.
     */
    @NotNull
    public static <T> T check(@Nullable T value) {
        return check(value, "Unexpected null value");
    }

    @NotNull
    public static <T> T check(@Nullable T value, @NotNull String message) {
        if (value == null) {
            throw failed(message);
        }
        return value;
    }

    @NotNull
    private static IllegalStateException failed(@NotNull String message) {
        IllegalStateException error = new IllegalStateException(message);
        TranslatorLog current = log;
        if (current != null) {
            current.logInfoWithError(message, error);
        }
        return error;
    }
}
