package org.tmatesoft.translator.log;

import com.shared.git.core.util.ResultUnwrapper;
import com.trilead.ssh2.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.ProductVersion;

/**
 *  Per-thread application logger. SVNKit and SSH library logging is redirected to it.
 *
 *  <p>To obtain a logger instance, use {@link #getLogger}.
 *
 *  <p>The logger dispatches log records to all attached handlers (memory cache, console and file).
 */

public class AppLogger {

    private static final byte[] EMPTY_ARRAY                = new byte[0];
    private static final String LOGFILE_NAME_SUFFIX        = "yyyyMMdd-HHmmss";
    private static final String DEFAULT_LOGGER_NAME        = "subgit";

    private static final InheritableThreadLocal threadLocalLogger = new InheritableThreadLocal();

    private java.util.logging.Logger delegate;

    /**
     * Handlers attached to the logger
     */
    private final Map handlers;

    static {
        ResultUnwrapper.install(LogBridge.getInstance());

        SVNDebugLog.setDefaultLog(LogBridge.getInstance());

        Logger.logger = LogBridge.getInstance();
        Logger.enabled = true;
    }

    public static synchronized void resetThreadLogger() {
        threadLocalLogger.set(null);
    }

    /**
     * Attaches a console handler to the current thread logger and replays cached records to it.
     *
     * @param appName
     * @param consoleLevel
     */
    public static synchronized void configureConsoleLogger(@Nullable String appName, @Nullable Level consoleLevel) {
        if (consoleLevel == null) {
            consoleLevel = Level.OFF;
        }
        if (appName == null) {
            appName = DEFAULT_LOGGER_NAME;
        }
        AppLogger appLogger = getLogger();
        LogFormatter logFormatter = new LogFormatter(appName);
        ConsoleLogHandler consoleLogHandler = new ConsoleLogHandler(consoleLevel, logFormatter);
        appLogger.setConsoleHandler(consoleLogHandler);

        ZipLogHandler memLogHandler = appLogger.getMemoryCacheHandler();
        if (memLogHandler != null) {
            memLogHandler.replayTo(consoleLogHandler);
        }

        appLogger.info("Initialized console logger.");
        appLogger.info(ProductVersion.getInstance().getFullDescription());
    }

    /**
     * Attaches a file handler to the current thread logger and replays cached records to it.
     *
     * @param appName
     * @param logsDir
     * @param fileLevel
     */
    public static synchronized void configureFileLogger(@NotNull String appName, @Nullable File logsDir, @Nullable Level fileLevel,
                                                        boolean discardMemoryCache, boolean rotate) {
        if (fileLevel == null) {
            fileLevel = Level.OFF;
        }
        if (appName == null) {
            appName = DEFAULT_LOGGER_NAME;
        }
        AppLogger appLogger = AppLogger.getLogger();
        LogFormatter logFormatter = new LogFormatter(appName);
        FileLogHandler handler = new FileLogHandler(appName, logsDir, fileLevel, logFormatter, rotate);
        appLogger.setFileHandler(handler);

        ZipLogHandler memLogHandler = appLogger.getMemoryCacheHandler();
        if (memLogHandler != null) {
            memLogHandler.replayTo(handler);
            memLogHandler.setLevel(Level.OFF);
            if (discardMemoryCache) {
                memLogHandler.close();
                appLogger.removeMemoryCacheHandler();
            }
        }

        appLogger.info("Initialized file logger, logs directory is: '%s'.", logsDir);
        appLogger.info(ProductVersion.getInstance().getFullDescription());
    }

    /**
     * Closes and detaches the file handler of the current thread logger.
     */
    public static synchronized void closeFileLogger() {
        AppLogger appLogger = getLogger();
        appLogger.closeFileHandler();
    }

    public static synchronized void disposeLogger() {
        AppLogger appLogger = (AppLogger)threadLocalLogger.get();
        if (appLogger != null) {
            appLogger.close();
            threadLocalLogger.remove();
        }
    }

    /**
     * Returns existing application logger for current thread or creates new one initialized with default configuration
     * values.
     * @return logger
     * @see #setLogger
     */
    @NotNull
    public static synchronized AppLogger getLogger() {
        AppLogger appLogger = (AppLogger)threadLocalLogger.get();
        if (appLogger == null) {
            appLogger = new AppLogger(null);
            threadLocalLogger.set(appLogger);
        }
        return appLogger;
    }

    /**
     * Assigns the logger to be used by the current thread.
     * @param logger logger
     */
    public static synchronized void setLogger(@NotNull AppLogger logger) {
        threadLocalLogger.set(logger);
    }

    /**
     * Creates a logger with a memory cache handler attached.
     * @param loggerId name prefix of the underlying logger, the default name is used if <code>null</code>
     */
    protected AppLogger(@Nullable String loggerId) {
        if (loggerId == null) {
            loggerId = DEFAULT_LOGGER_NAME;
        }
        handlers = new HashMap();
        init(loggerId);
    }

    protected void init(String loggerId) {
        delegate = java.util.logging.Logger.getLogger(loggerId + ":" + UUID.randomUUID());
        delegate.setUseParentHandlers(false); // turn-off default console logging
        delegate.setLevel(Level.ALL);

        LogFormatter logFormatter = new LogFormatter(loggerId);

        setMemoryCacheHandler(new ZipLogHandler(Level.ALL, logFormatter));
        info("Initialized memory cache logger.");
        info(ProductVersion.getInstance().getFullDescription());
    }

    /**
     * Returns the inner delegate {@link java.util.logging.Logger logger}.
     * @return delegate logger
     */
    private java.util.logging.Logger getDelegate() {
        return delegate;
    }

    @Nullable
    private ZipLogHandler getMemoryCacheHandler() {
        return (ZipLogHandler)handlers.get("cache");
    }

    private void setMemoryCacheHandler(@Nullable ZipLogHandler handler) {
        setHandler("cache", handler);
    }

    private void removeMemoryCacheHandler() {
        setMemoryCacheHandler(null);
    }

    private void setConsoleHandler(@Nullable ConsoleLogHandler handler) {
        setHandler(ConsoleLogHandler.CONSOLE_NAME, handler);
    }

    @Nullable
    private FileLogHandler getFileHandler() {
        return (FileLogHandler)handlers.get("file");
    }

    private void setFileHandler(@Nullable FileLogHandler handler) {
        FileLogHandler oldFileHandler = getFileHandler();
        if (oldFileHandler != null) {
            oldFileHandler.close();
        }
        setHandler(FileLogHandler.FILE_NAME, handler);
    }

    private Handler setHandler(@NotNull String type, @Nullable Handler handler) {
        Handler oldHandler = (Handler)handlers.put(type, handler);
        getDelegate().removeHandler(oldHandler);
        if (handler != null) {
            getDelegate().addHandler(handler);
        } else {
            handlers.remove(type);
        }
        return handler;
    }

    @Nullable
    public File getLogsDirectory() {
        AppLogger appLogger = AppLogger.getLogger();
        FileLogHandler fileHandler = appLogger.getFileHandler();
        if (fileHandler == null) {
            return null;
        }
        return fileHandler.getDirectory();
    }

    /**
     * <code>throwable.getMessage()</code> considered for the "message".
     * @param throwable exception instance
     */
    public void info(@NotNull Throwable throwable) {
        info(throwable, throwable.getMessage());
    }

    /**
     * Logs exception instance with the <code>message</code> as the "message".
     * @param msg message
     * @param throwable exception instance
     */
    public void info(@NotNull Throwable throwable, @Nullable String msg) {
        if (msg == null) {
            info(throwable, null, EMPTY_ARRAY);
        } else {
            info(throwable, "%s", msg);
        }
    }

    /**
     * @param msg message to log
     */
    public void info(@Nullable String msg) {
        info("%s", msg);
    }

    /**
     * Logs <i>message</i> formatted with <i>args</i>.
     * @param message message to log
     */
    public void info(@Nullable String message, Object... args) {
        info(null, message, args);
    }

    /**
     * @param message message to log
     */
    public void info(@Nullable Throwable throwable, @Nullable String message, Object... args) {
        log(Level.INFO, throwable, message, args);
    }

    /**
     * Singular log implementation. All methods should call exactly this one.
     * @param type message log level
     * @param msg message to log
     */
    protected void log(@NotNull Level type, @Nullable Throwable throwable, @Nullable String msg, Object... args) {
        if (getDelegate().isLoggable(type)) {
            String formatted;
            if (msg == null) {
                formatted = "";
            } else {
                try {
                    formatted = String.format(msg, args);
                } catch (Throwable th) {
                    log(Level.INFO, th, null);
                    formatted = msg + " " + Arrays.toString(args);
                }
            }
            getDelegate().log(type, formatted, throwable);
        }
    }

    /**
     * Logs all system properties, keys aligned to the longest one.
     */
    public void logSystemProperties() {

        int maxLength = 0;
        for (Object key : System.getProperties().keySet()) {
            maxLength = Math.max(maxLength, String.valueOf(key).length());
        }

        StringBuilder propertyString = new StringBuilder();
        propertyString.append("System properties:\n");

        for (Map.Entry entry : System.getProperties().entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();

            propertyString.append(key);
            for (int i = 0; i < maxLength - key.length(); i++) {
                propertyString.append(' ');
            }
            propertyString.append(" : ");
            propertyString.append(value);
            propertyString.append('\n');
        }
        info(propertyString.toString());
    }

    private File getArchiveFile(@NotNull File dir, @Nullable String id) {
        SimpleDateFormat format = new SimpleDateFormat(LOGFILE_NAME_SUFFIX);
        String date = format.format(new Date());
        if (id == null) {
            id = "bug";
        }
        String fileName = String.format("%s-%s-%s.zip", ProductVersion.getInstance().getProgramName(), id, date);
        return new File(dir, fileName);
    }

    /**
     * Archives log files into a zip file saved to <code>dir</code>, named after the program, <code>id</code> and
     * current date:
     * <ul>
     *     <li>Uses log files on the disk when possible.
     *     <li>Log files in {@link ZipLogHandler memory cache handler} are used as fallback.
     * </ul>
     * @param dir destination directory
     * @param id identifier to be used as part of the archive filename
     * @return archive file or <code>null</code> if something went wrong
     * @see #deleteLogs
     */
    @Nullable
    public File archiveLogs(@NotNull File dir, @Nullable String id) {
        File dest = getArchiveFile(dir, id);
        File destDir = dest.getParentFile();
        if (destDir != null) {
            destDir.mkdirs();
            if (!destDir.exists()) {
                return null;
            }
        }
        FileLogHandler fileHandler = getFileHandler();
        if (fileHandler != null) {
            fileHandler.archiveTo(dest);
        } else {
            ZipLogHandler memoryCacheHandler = getMemoryCacheHandler();
            if (memoryCacheHandler != null) {
                memoryCacheHandler.writeArchive(dest);
            } else {
                return null;
            }
        }
        return dest;
    }

    /**
     * Closes the file handler and removes its log files.
     * @see #archiveLogs
     */
    public void deleteLogs() {
        // removing files, all content is gone
        FileLogHandler fileHandler = getFileHandler();
        if (fileHandler != null) {
            fileHandler.deleteLogs();
        }
    }

    private void closeFileHandler() {
        FileLogHandler fileHandler = getFileHandler();
        if (fileHandler != null) {
            fileHandler.close();
        }
        setFileHandler(null);
    }

    private void closeMemoryCacheHandler() {
        ZipLogHandler memoryCacheHandler = getMemoryCacheHandler();
        if (memoryCacheHandler != null) {
            memoryCacheHandler.close();
        }
    }

    /**
     * Stops current logger session.
     */
    public void close() {
        closeFileHandler();
        closeMemoryCacheHandler();
    }

}
