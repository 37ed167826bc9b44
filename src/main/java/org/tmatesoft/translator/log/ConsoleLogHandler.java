/*
 * Writes formatted log records to standard output in UTF-8, flushing after every record.
 */
package org.tmatesoft.translator.log;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.jetbrains.annotations.NotNull;

/**
 *  Outputs log records to {@link System#out}.
 */

public class ConsoleLogHandler extends StreamHandler {

	public static final String CONSOLE_NAME = "console";

    public ConsoleLogHandler(Level level, @NotNull LogFormatter formatter) {
        super();

        setLevel(level);
        setFormatter(formatter);
        try {
            // Set before setOutputStream because StreamHandler builds its writer with the encoding
            // current at that call; if UTF-8 is refused, the platform default stays.
            setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        } catch (SecurityException e) {
            // ignore
        }

        //noinspection UseOfSystemOutOrSystemErr
        setOutputStream(System.out);
    }

    @Override
    public synchronized void publish(@NotNull LogRecord record) {
        super.publish(record);
        // StreamHandler buffers output, so flushing here makes each record appear at once.
        flush();
    }
}
