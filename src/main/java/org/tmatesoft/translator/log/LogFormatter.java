package org.tmatesoft.translator.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;

/**
 * Formats a record as one line "[app] date time [thread] message", followed by the stack trace of
 * its error, if any.
 */
public class LogFormatter extends Formatter {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    @NotNull
    private final String appName;

    public LogFormatter(@NotNull String appName) {
        this.appName = appName;
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(appName).append("] ");
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        builder.append(new SimpleDateFormat(DATE_PATTERN).format(new Date(record.getMillis())));
        builder.append(" [").append(Thread.currentThread().getName()).append("] ");
        builder.append(formatMessage(record));
        builder.append('\n');
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            builder.append(trace);
        }
        return builder.toString();
    }
}
