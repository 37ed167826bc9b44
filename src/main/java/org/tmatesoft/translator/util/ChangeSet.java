package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The error report a failed translation leaves in the repository: its message, which sides stay
 * writable, where the logs were archived. Hooks and the daemon read it back to decide whether
 * changes may still pass.
 */
public class ChangeSet {

    private static final String MESSAGE = "message";
    private static final String GIT_WRITABLE = "git.writable";
    private static final String SVN_WRITABLE = "svn.writable";
    private static final String INTERRUPTED = "interrupted";
    private static final String LOGS = "logs";

    @NotNull
    private final String message;
    private final boolean gitWritable;
    private final boolean svnWritable;
    private final boolean interrupted;
    @Nullable
    private final File logsDirectory;

    private ChangeSet(@NotNull String message, boolean gitWritable, boolean svnWritable, boolean interrupted,
                      @Nullable File logsDirectory) {
        this.message = message;
        this.gitWritable = gitWritable;
        this.svnWritable = svnWritable;
        this.interrupted = interrupted;
        this.logsDirectory = logsDirectory;
    }

    /**
     * A report of the error: its message is the messages of the error and its causes, one per line,
     * each line once; a cancellation marks the report as interrupted.
     */
    @NotNull
    public static ChangeSet create(@NotNull Throwable error, @Nullable File logsDirectory, boolean gitWritable,
                                   boolean svnWritable) {
        StringBuilder text = new StringBuilder();
        Set<String> seen = new HashSet<>();
        boolean interrupted = false;
        for (Throwable cause = error; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            interrupted |= cause instanceof CancelledException;
            String line = cause.getMessage();
            if (line != null && line.length() > 0 && seen.add(line)) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        if (text.length() == 0) {
            text.append(error.getClass().getName());
        }
        return new ChangeSet(text.toString(), gitWritable, svnWritable, interrupted, logsDirectory);
    }

    /**
     * A report with a message of its own and no logs.
     */
    @NotNull
    public static ChangeSet create(@NotNull String message, boolean gitWritable, boolean svnWritable) {
        return new ChangeSet(message, gitWritable, svnWritable, false, null);
    }

    /**
     * Reads the report file; null when there is none.
     */
    @Nullable
    @SneakyThrows
    public static ChangeSet load(@NotNull File file) {
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to read error report '%s'", file);
        }
        String logs = properties.getProperty(LOGS);
        return new ChangeSet(properties.getProperty(MESSAGE, ""),
                Boolean.parseBoolean(properties.getProperty(GIT_WRITABLE)),
                Boolean.parseBoolean(properties.getProperty(SVN_WRITABLE)),
                Boolean.parseBoolean(properties.getProperty(INTERRUPTED)),
                logs == null ? null : new File(logs));
    }

    /**
     * Same as {@link #load(File)}.
     */
    @Nullable
    public static ChangeSet read(@NotNull File file) {
        return load(file);
    }

    /**
     * Writes the report file, replacing an earlier report.
     */
    @SneakyThrows
    public void save(@NotNull File file) {
        Properties properties = new Properties();
        properties.setProperty(MESSAGE, message);
        properties.setProperty(GIT_WRITABLE, String.valueOf(gitWritable));
        properties.setProperty(SVN_WRITABLE, String.valueOf(svnWritable));
        properties.setProperty(INTERRUPTED, String.valueOf(interrupted));
        if (logsDirectory != null) {
            properties.setProperty(LOGS, logsDirectory.getAbsolutePath());
        }
        StringWriter text = new StringWriter();
        try {
            properties.store(text, "translation error report");
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to write error report '%s'", file);
        }
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    /**
     * True while pushes to Git may still go on.
     */
    public boolean isGitWritable() {
        return gitWritable;
    }

    /**
     * True while commits to SVN may still go on.
     */
    public boolean isSvnWritable() {
        return svnWritable;
    }

    /**
     * A warning leaves both sides writable.
     */
    public boolean isWarning() {
        return gitWritable && svnWritable;
    }

    /**
     * True when the reported operation was cancelled rather than failed.
     */
    public boolean isInterrupted() {
        return interrupted;
    }

    public boolean isEmpty() {
        return message.trim().length() == 0;
    }

    @Nullable
    public File getLogsDirectory() {
        return logsDirectory;
    }
}
