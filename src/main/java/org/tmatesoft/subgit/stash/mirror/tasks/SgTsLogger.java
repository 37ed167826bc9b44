/*
 * Sends translator log output to an slf4j logger, writing every level at info. The file-based
 * operations do nothing and report no directory or archive.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.io.File;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.translator.log.AppLogger;

public class SgTsLogger extends AppLogger {

    private final Logger delegate;

    public SgTsLogger(String logName, Logger delegate) {
        super(logName);
        this.delegate = delegate;
    }

    protected void init(String name) {
    }

    /**
     * The message goes through String.format only when arguments are given, so a message with a
     * literal % and no arguments is logged as is. A null message becomes "<null>", and a cause is
     * logged separately with its stack trace.
     */
    protected void log(@NotNull Level level, Throwable cause, @Nullable String message, Object... args) {
        String string;
        if (message != null && args != null && args.length > 0) {
            string = String.format(message, args);
        } else if (message != null) {
            string = message;
        } else {
            string = "<null>";
        }

        delegate.info(string);

        if (cause != null) {
            delegate.info(cause.getMessage() != null ? cause.getMessage() : "<null>", cause);
        }
    }

    @Nullable
    public File getLogsDirectory() {
        return null;
    }

    public void deleteLogs() {
    }

    public void close() {
    }

    @Override
    @Nullable
    public File archiveLogs(@NotNull File dir, String mask) {
        return null;
    }
}
