/*
 * Collects dated licence-check lines in memory and appends them to a log file on flush. Each
 * addViolations call adds one line per violation, or a single line saying there were none. flush
 * writes all pending lines to the end of the file and then empties the buffer, so lines from
 * several calls can go out in one write.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.crypto.LicenseViolation;

/**
 * Appends the outcome of licence checks to the repository's licensing log: one dated line per
 * violation, or one line saying there was none.
 */
public class LicensingLogger {

    @NotNull
    private final File logFile;
    @NotNull
    private final List<String> lines = new ArrayList<String>();

    public LicensingLogger(@NotNull File logFile) {
        this.logFile = logFile;
    }

    public void addViolations(@NotNull List violations) {
        // Every line from one call shares this timestamp, formatted in the default time zone with
        // its offset.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
        if (violations.isEmpty()) {
            lines.add(date + " no licence violations");
        }
        for (Object violation : violations) {
            LicenseViolation v = (LicenseViolation) violation;
            // Each line holds the date, the violation type, a colon and the message.
            lines.add(date + " " + v.getType() + ": " + v.getMessage());
        }
    }

    /**
     * Appends the collected lines to the log file.
     */
    public void flush() throws TranslatorException {
        try {
            File parent = logFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            // CREATE with APPEND makes the file on first use and otherwise adds to its end. Each
            // line is followed by the platform line separator.
            Files.write(logFile.toPath(), lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            // Cleared only after a successful write, so the lines stay pending when writing fails
            // and a later flush retries them.
            lines.clear();
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to write licensing log '%s'", logFile);
        }
    }
}
