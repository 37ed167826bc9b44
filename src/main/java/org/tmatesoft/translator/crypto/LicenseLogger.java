/*
 * Hands each licence message, with its format arguments and an optional error, to the application
 * logger through one eagerly created shared instance.
 */
package org.tmatesoft.translator.crypto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;

/**
 * Writes the reasons of licence decisions to the program's log.
 */
public class LicenseLogger {

    private static final LicenseLogger INSTANCE = new LicenseLogger();

    @NotNull
    public static LicenseLogger getInstance() {
        return INSTANCE;
    }

    public void log(@Nullable Throwable error, @NotNull String message, Object... args) {
        // Logged at info level even when an error is attached.
        AppLogger.getLogger().info(error, message, args);
    }
}
