package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

/**
 * An error in what the user asked for: an unknown command or option, a missing or wrong argument.
 */
public class CommandException extends TranslatorException {

    public static CommandException create(@Nullable String message, Object... args) {
        return new CommandException(null, message, args);
    }

    public static CommandException create(@Nullable Throwable cause, @Nullable String message, Object... args) {
        return new CommandException(cause, message, args);
    }

    public CommandException(@Nullable Throwable cause, @Nullable String message, Object... args) {
        super(cause, message, args);
    }
}
