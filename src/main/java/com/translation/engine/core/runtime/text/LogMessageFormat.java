package com.translation.engine.core.runtime.text;

import org.jetbrains.annotations.NotNull;

/**
 * The form of a Git commit message as an SVN log message: without the trailing line breaks and
 * spaces Git leaves at its end.
 */
public final class LogMessageFormat {

    private LogMessageFormat() {
    }

    @NotNull
    public static String format(@NotNull String message) {
        int end = message.length();
        while (end > 0 && Character.isWhitespace(message.charAt(end - 1))) {
            end--;
        }
        return message.substring(0, end);
    }
}
