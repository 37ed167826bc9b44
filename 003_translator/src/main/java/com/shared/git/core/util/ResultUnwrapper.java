package com.shared.git.core.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks of what the code takes for granted. A failed check is a defect of the program, not of the
 * user's data, so it is raised as an unchecked {@link IllegalStateException}.
 */
public class ResultUnwrapper {

    private ResultUnwrapper() {
    }

    public static void check(boolean condition) {
        check(condition, "Assertion failed");
    }

    public static void check(boolean condition, @NotNull String message) {
        if (!condition) {
            throw new IllegalStateException(message);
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
            throw new IllegalStateException(message);
        }
        return value;
    }
}
