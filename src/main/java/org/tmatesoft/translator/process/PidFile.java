/*
 * Keeps a daemon's pid file at a canonical path and coordinates its writer and its readers. The
 * writer puts a DaemonInfo into a temporary file beside the pid file and checks a deadline. It
 * then deletes the old pid file, renames the temporary one into place and reads it back. A reader
 * polls until the file becomes readable, reads it, and rereads a few times while the content is
 * not valid. Locking goes through SharedFileLock on a separate lock file whose name lockFileFor
 * derives from the pid file.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class PidFile {
	
	/**
	 * Pause between readability checks while waiting for the pid file to appear.
	 */
	private static final int POLL_INTERVAL_MS = 10;
	/**
	 * Extra grace period added to the caller's deadline in waitForDaemonInfo.
	 */
	private static final int TIMEOUT_MS = 1500;
	/**
	 * Pause between rereads of a pid file whose content is not yet valid.
	 */
	private static final int RETRY_DELAY_MS = 500;
	
	@NotNull
	private File file;
	
	public PidFile(@NotNull File pidFile) throws TranslatorException {
		try {
			// The path is resolved once to canonical form, so the pid file, its directory and its
			// lock file all derive from the same resolved path.
			this.file = pidFile.getCanonicalFile();
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
	}
	
	public boolean isPidFileReadable() {
		return getPidFile().isFile() && getPidFile().canRead();
	}
	
	public void deletePidFile() {
		try {
			// A failed delete is only logged, so callers such as moveToPidFile go on to the rename
			// regardless.
			SVNFileUtil.deleteFile(getPidFile());
			AppLogger.getLogger().info("Pid file '%s' deleted.", getPidFile());
		} catch (SVNException e) {
			AppLogger.getLogger().info(e, "Failed to delete pid file '%s'.", getPidFile());
		}
	}
	
	@NotNull
	public DaemonInfo waitForDaemonInfo(long timeoutMs, @NotNull CancellationCheck cancellationCheck) throws TranslatorException {
		long start = System.currentTimeMillis();
		
		// start is refreshed to the current time on each pass, so timeoutMs acts as an absolute
		// time in milliseconds. With timeoutMs = 10000, polling stops once the clock reaches 11500
		// or the file becomes readable. Cancellation is checked before every sleep.
		while (!isPidFileReadable() && start < timeoutMs + TIMEOUT_MS) {
			cancellationCheck.checkCancelled();
			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				// An interrupted sleep is logged and polling simply continues.
				AppLogger.getLogger().info(e);
			}
			start = System.currentTimeMillis();
		}
		
		if (!isPidFileReadable()) {
			throw TranslatorException.create("Failed to launch background translation process: timeout waiting for pid file '%s'.", getPidFile());
		}
		
		DaemonInfo status = readDaemonInfo();
		AppLogger.getLogger().info("Daemon info %s from file '%s'", status, getPidFile());

		// Up to two rereads, 500 ms apart, give a writer time to finish the file. An interrupted
		// sleep skips that reread but still uses up an attempt. The last status read is returned
		// even if it is still invalid.
		int attempts = 2;
		
		while (!status.isValid() && attempts > 0) {
			cancellationCheck.checkCancelled();
			try {
				Thread.sleep(RETRY_DELAY_MS);
				status = readDaemonInfo();
				AppLogger.getLogger().info("Daemon info %s from file '%s'", status, getPidFile());
			} catch (InterruptedException e) {
				AppLogger.getLogger().info(e);
			}
			attempts--;
		}
		
		return status;
	}
	
	@NotNull
	public DaemonInfo writePidFile(@NotNull DaemonInfo info, long writeDeadline) throws TranslatorException {
		Writer writer = null;
		File tempFile;
		try {
			File dir = getPidDirectory();
			// The temporary file is created in the pid file's own directory, so the later rename
			// stays within one directory.
			tempFile = File.createTempFile(String.format("%s.", ProductVersion.getInstance().getProgramName()), ".pid", dir);
			
			writer = openWriter(tempFile);
			info.write(writer);
			
			AppLogger.getLogger().info("'%s' was written into temporary file '%s'", info, tempFile);
		} catch (IOException e) {
			AppLogger.getLogger().info(e);
			throw TranslatorException.wrap(e);
		} finally {
			// This runs before the deadline check and the rename, so the content is flushed and
			// the file closed by the time it is moved.
			closeQuietly(writer);
		}
		
		long currentTimeMillis = System.currentTimeMillis();
		// A write that finishes after writeDeadline is discarded: the temporary file is removed
		// and the existing pid file is left untouched.
		if (currentTimeMillis > writeDeadline) {
			tempFile.delete();
			throw TranslatorException.create("Time limit to write pid file '%s' exceeded; current time: %s, time limit: %s", getPidFile(), currentTimeMillis, writeDeadline);
		}
		
		moveToPidFile(tempFile);
		
		// Returns what is actually on disk after the rename, not the info that was passed in.
		return readDaemonInfo();
	}
	
	@NotNull
	public DaemonInfo readDaemonInfo() {
		BufferedReader reader = null;
		// This placeholder with -1 ids is returned when the file is missing or reading throws
		// IOException, so callers always get an object.
		DaemonInfo daemoninfo = new DaemonInfo(-1, -1, null, null);
		
		if (!getPidFile().exists()) {
			AppLogger.getLogger().info("Pid file does not exist: %s", getPidFile());
			return daemoninfo;
		}
		
		try {
			reader = openReader(getPidFile());
			daemoninfo.read(reader);
			return daemoninfo;
		} catch (IOException e) {
			AppLogger.getLogger().info(e);
			return daemoninfo;
		} finally {
			closeQuietly(reader);
		}
	}
	
	@NotNull
	public SharedFileLock getLock() throws TranslatorException {
		return SharedFileLock.acquire(lockFileFor(file));
	}
	
	@Nullable
	public SharedFileLock tryGetLock() {
		return SharedFileLock.tryAcquire(lockFileFor(file));
	}
	
	@NotNull
	public static File lockFileFor(@NotNull File systemFile) {
		File systemDir = systemFile.getParentFile();
		String systemName = systemFile.getName();
		// Only the last extension is replaced: "daemon.pid" gives "daemon.lock", "a.b.pid" gives
		// "a.b.lock", "daemon" gives "daemon.lock", and ".pid" gives ".lock".
		int systemNameExt = systemName.lastIndexOf(".");
		String lockName = systemNameExt < 0
				? (systemName + ".lock")
						: (systemName.substring(0, systemNameExt) + ".lock");
		return new File(systemDir, lockName);
	}
	
	private void moveToPidFile(@NotNull File tempFile) throws TranslatorException {
		// The old pid file is removed first so the rename has no existing target; a failed delete
		// is only logged.
		deletePidFile();
		try {
			SVNFileUtil.rename(tempFile, getPidFile());
		} catch (SVNException e) {
			AppLogger.getLogger().info(e);
			// A failed rename removes the temporary file before the error is rethrown.
			tempFile.delete();
			throw TranslatorException.wrap(e);
		}
		AppLogger.getLogger().info("'%s' renamed to '%s'", tempFile, getPidFile());
	}
	
	@NotNull
	private Writer openWriter(@NotNull File file) throws IOException {
		return new FileWriter(file);
	}
	
	@NotNull
	private BufferedReader openReader(@NotNull File file) throws FileNotFoundException {
		return new BufferedReader(new FileReader(file));
	}
	
	private void closeQuietly(@Nullable Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				AppLogger.getLogger().info(e);
			}
		}
	}
	
	@NotNull
	public File getPidFile() {
		return file;
	}
	
	@NotNull
	public File getPidDirectory() {
		return getPidFile().getParentFile();
	}
	
}
