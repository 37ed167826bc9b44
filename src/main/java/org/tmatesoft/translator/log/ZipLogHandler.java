/*
 * Keeps log records in memory instead of writing them out, so they can later be replayed into
 * another Handler or written as one formatted text entry inside a ZIP file. publish adds each
 * loggable record to a RecordBuffer. replayTo walks those records in order. writeArchive wraps the
 * ZIP stream in a temporary StreamHandler and replays into it. All buffer access goes through
 * synchronized methods, and close empties the buffer, so a later replay or archive holds only
 * records published after the close.
 */
package org.tmatesoft.translator.log;

import com.shared.lib.core.errors.CoreException;
import org.tmatesoft.translator.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

public class ZipLogHandler extends Handler {

    public static final String CACHE_DIR_NAME = "cache";
    private static final String LOG_ENTRY_NAME = "cached.log";

    private static final int BUFFER_KILOBYTES = 1024;
    /**
     * 512 * 1024 = 524288, passed to the RecordBuffer constructor as its capacity.
     */
    private static final int BUFFER_CAPACITY = 512 * BUFFER_KILOBYTES;

    private final RecordBuffer recordBuffer;

    ZipLogHandler(@NotNull Level level, @NotNull Formatter formatter) {
        recordBuffer = new RecordBuffer(BUFFER_CAPACITY);

        setLevel(level);
        setFormatter(formatter);

        try {
            // If UTF-8 cannot be set, the failure is ignored and the handler keeps its default
            // encoding; writeArchive copies whichever encoding is in effect.
            setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            /* ignore */
        } catch (SecurityException e) {
            /* ignore */
        }
    }

    @Override
    public synchronized void publish(@NotNull LogRecord record) {
        if (isLoggable(record)) {
            RecordBuffer.add(recordBuffer, record);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() {
        recordBuffer.records.clear();
    }

    synchronized void replayTo(@NotNull Handler handler) {
        for (LogRecord record : recordBuffer.records) {
            handler.publish(record);
        }
    }

    synchronized void writeArchive(@NotNull File output) {
        OutputStream rawOutput = null;
        ZipOutputStream logArchive = null;
        StreamHandler logEncoder = null;

        try {
            rawOutput = FileUtils.openOutputStream(output, false);
            logArchive = new ZipOutputStream(rawOutput);
            logArchive.putNextEntry(new ZipEntry(LOG_ENTRY_NAME));

            logEncoder = new StreamHandler(logArchive, getFormatter());

            // The encoder takes this handler's encoding. Level.ALL lets every buffered record
            // through, because publish already filtered them by this handler's own level.
            logEncoder.setEncoding(getEncoding());
            logEncoder.setLevel(Level.ALL);

            // replayTo takes the monitor this method already holds, and Java monitors are
            // reentrant, so the nested synchronized call does not block.
            replayTo(logEncoder);

            logEncoder.flush();
            logArchive.closeEntry();
        } catch (CoreException e) {
            /* ignore */
        } catch (IOException e) {
            /* ignore */
        } finally {
            if (logEncoder != null) {
                logEncoder.close();
            }

            FileUtils.closeQuietly(logArchive);
            FileUtils.closeQuietly(rawOutput);
        }
    }

    private static final int FLAG_ONE = 0b001;
    private static final int FLAG_TWO = 0b010;
    private static final int FLAG_FOUR = 0b100;
    private static final int FLAG_EIGHT = 0b1000;
    private static final int MAX_FLAG = FLAG_EIGHT;
}
