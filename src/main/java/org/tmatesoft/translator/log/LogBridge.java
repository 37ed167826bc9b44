/*
 * Receives log calls from SVNKit, the SSH library and the translator library and passes them to
 * the AppLogger of the calling thread, all at INFO level. Fine, finer and finest messages, raw
 * data and stream traffic are dropped, so only coarser messages reach the log.
 */
package org.tmatesoft.translator.log;

import com.shared.git.core.util.TranslatorLog;
import com.trilead.ssh2.DebugLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 *  Redirects SVNKit, SSH library and translator library logging to {@link AppLogger}.
 *
 *  @see AppLogger
 */

public class LogBridge implements TranslatorLog, DebugLogger, ISVNDebugLog {

	/**
	 * AppLogger installs this one shared instance into the libraries. It holds no state, and each
	 * call looks up the current thread's logger, so messages go to whichever thread logged them.
	 */
	private static final LogBridge INSTANCE = new LogBridge();

	@NotNull
	public static LogBridge getInstance() {
		return INSTANCE;
	}

	public void logInfo(@Nullable String value) {
		AppLogger log = AppLogger.getLogger();
		log.info(value);
	}

	public void logMessage(@Nullable String message) {
		AppLogger log = AppLogger.getLogger();
		log.info(message);
	}

	public void logNotice(@Nullable String message) {
		AppLogger log = AppLogger.getLogger();
		log.info(message);
	}

	public void logInfoWithError(@Nullable String value, @NotNull Throwable th) {
		AppLogger log = AppLogger.getLogger();
		log.info(th, value);
	}

	public void logDisabled(String loggerName) {
		// ignored
	}

	/**
	 * Errors and severe messages are logged at INFO like everything else.
	 */
	public void logError(SVNLogType logArea, String message) {
		AppLogger log = AppLogger.getLogger();
		log.info(message);
	}

	public void logError(SVNLogType logArea, Throwable th) {
		AppLogger log = AppLogger.getLogger();
		log.info(th);
	}

	public void logSevere(SVNLogType logArea, String message) {
		AppLogger log = AppLogger.getLogger();
		log.info(message);
	}

	public void logSevere(SVNLogType logArea, Throwable th) {
		AppLogger log = AppLogger.getLogger();
		log.info(th);
	}

	public void logFine(SVNLogType logArea, Throwable th) {
		// ignored
	}

	public void logFine(SVNLogType logArea, String message) {
		// ignored
	}

	public void logFiner(SVNLogType logArea, Throwable th) {
		// ignored
	}

	public void logFiner(SVNLogType logArea, String message) {
		// ignored
	}

	public void logFinest(SVNLogType logArea, Throwable th) {
		// ignored
	}

	public void logFinest(SVNLogType logArea, String message) {
		// ignored
	}

	public void log(SVNLogType logArea, Throwable th, Level logLevel) {
		// Compared by identity, so only the standard FINE, FINER and FINEST constants are
		// filtered. WARNING, SEVERE, INFO and the rest are forwarded.
		if (logLevel == Level.FINE || logLevel == Level.FINER || logLevel == Level.FINEST) {
			return;
		}

		AppLogger log = AppLogger.getLogger();
		log.info(th);
	}

	public void log(SVNLogType logArea, String message, Level logLevel) {
		if (logLevel == Level.FINE || logLevel == Level.FINER || logLevel == Level.FINEST) {
			return;
		}

		AppLogger log = AppLogger.getLogger();
		log.info(message);
	}

	public void log(SVNLogType logArea, String message, byte[] data) {
		// ignored
	}

	/**
	 * Streams pass through unchanged, so nothing is copied from them into the log.
	 */
	public InputStream createLogStream(SVNLogType type, InputStream in) {
		return in;
	}

	public OutputStream createLogStream(SVNLogType type, OutputStream out) {
		return out;
	}

	public OutputStream createOutputLogStream() {
		return SVNFileUtil.DUMMY_OUT;
	}

	public OutputStream createInputLogStream() {
		return SVNFileUtil.DUMMY_OUT;
	}

	public void flushStream(Object stream) {

	}

	public void log(int level, String className, String message) {
		// Only levels up to 10 are forwarded, with the class name prefixed: level 5 from Foo logs
		// as "Foo : message", while level 50 is dropped.
		if (level <= 10) {
			logInfo(className + " : " + message);
		}
	}

}
