/*
 * Writes log records through an inner java.util.logging.FileHandler to files named after the
 * application in a logs directory, and can zip or delete the files it wrote. The constructor
 * settles directory, level, formatter and UTF-8 encoding, then creates the inner handler, which
 * copies those settings once. If the directory is not writable there is no inner handler, and
 * publish, flush and close do nothing. The set of written files comes from the inner handler by
 * reflection or, failing that, from log files that appeared during creation; archiveTo and
 * deleteLogs work on that set.
 */
package org.tmatesoft.translator.log;

import com.shared.lib.core.errors.CoreException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.ProductVersion;

/**
 *  Outputs log records to log files, optionally rotated, in the logs directory.
 */

public class FileLogHandler extends Handler {

	public static final String FILE_NAME = "file";

	/**
	 * With directory logs and name subgit this becomes logs/subgit.%g.log. FileHandler replaces %g
	 * with a generation number, giving subgit.0.log, subgit.1.log and so on.
	 */
	private static final String FILE_PATTERN = "%s/%s.%%g.log";
	/**
	 * 20 * 1048576 = 20971520 bytes per file before rotation.
	 */
	private static final int MAX_BYTES = 20 * 1048576;
	/**
	 * With rotation, generations 0 to 2 are kept.
	 */
	private static final int MAX_FILES = 3;

	@NotNull
	private final String name;
	@NotNull
	private final File directory;
	@Nullable
	private final FileHandler fileHandler;
	/**
	 * Files the inner handler writes to. It is null when neither reflection nor the directory scan
	 * found any; getLogFiles then scans the directory on every call.
	 */
	@Nullable
	private Collection loggedFiles;

	public FileLogHandler(@NotNull String appName, @Nullable File logsDir, @Nullable Level level,
						  @Nullable Formatter formatter, boolean rotate) {
		super();

		name = appName;
		if (logsDir == null) {
			directory = defaultDirectory();
		} else {
			directory = logsDir;
		}

		if (level == null) {
			setLevel(Level.INFO);
		} else {
			setLevel(level);
		}

		if (formatter == null) {
			setFormatter(new LogFormatter(appName));
		} else {
			setFormatter(formatter);
		}
		try {
			setEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		} catch (SecurityException e) {
			// ignore
		}

		//noinspection ResultOfMethodCallIgnored
		directory.mkdirs();
		// The directory is created just above; if it still is not writable, the handler stays
		// inert with no inner handler.
		if (FileUtils.isWritableDirectory(directory)) {
			fileHandler = createFileHandler(rotate);
		} else {
			fileHandler = null;
		}
	}

	public File getDirectory() {
		return directory;
	}

	@NotNull
	private File defaultDirectory() {
		String progName = ProductVersion.getInstance().getProgramName();
		File defaultDataDir = new File(System.getProperty("user.home"), "." + progName);
		return new File(defaultDataDir, "logs");
	}

	/**
	 * Creates a {@link FileHandler} with current settings and stores the files it logs to in
	 * {@link #loggedFiles}. If those cannot be detected, new log files that appeared in the logs directory
	 * are used instead, which requires listing all files in that directory.
	 *
	 * @return a {@link FileHandler} or <code>null</code> if it cannot be created
	 */

	@Nullable
	private FileHandler createFileHandler(boolean rotate) {
		// Snapshot taken before the inner handler opens its files, so the finally block can tell
		// which log files it created.
		Set existingFiles = listRegularFiles(directory);

		FileHandler fileHandler;
		try {
			String filePattern = String.format(FILE_PATTERN, directory.getAbsolutePath(), name);
			if (rotate) {
				fileHandler = new FileHandler(filePattern, MAX_BYTES, MAX_FILES, true);
			} else {
				// A limit of 0 means no size limit and a count of 1 means the single file
				// subgit.0.log. Append is true in both branches, so existing content is kept.
				fileHandler = new FileHandler(filePattern, 0, 1, true);
			}
			// The inner handler gets this handler's encoding, formatter and level once. publish
			// forwards records to it without a level check of its own, so later changes here do
			// not reach it.
			fileHandler.setEncoding(getEncoding());
			fileHandler.setFormatter(getFormatter());
			fileHandler.setLevel(getLevel());
			loggedFiles = findLogFiles(fileHandler);
			return fileHandler;
		} catch (SecurityException e) {
			reportError(e);
			return null;
		} catch (IOException e) {
			reportError(e);
			return null;
		} finally {
			// Runs on success and on failure. When reflection gave no files, any file that now
			// passes isLogFile and was absent from the snapshot is taken as a written log file.
			if (loggedFiles == null) {
				Set currentFiles = listRegularFiles(directory);
				Collection newFiles = new HashSet();
				for (Iterator iterator = currentFiles.iterator(); iterator.hasNext(); ) {
					File file = (File)iterator.next();
					if (isLogFile(file) && !existingFiles.contains(file)) {
						newFiles.add(file);
					}
				}
				if (!newFiles.isEmpty()) {
					loggedFiles = newFiles;
				}
			}
		}
	}

	private void reportError(@NotNull Throwable e) {
		String message = ConsoleReporter.formatErrorChain(e);
		System.err.println(String.format("Cannot create log handler: %s", message));
	}

	/**
	 * Reads FileHandler's private files array by reflection. Each failure path returns null so the
	 * caller falls back to the directory scan. Most failure paths print to System.err first, but a
	 * refused setAccessible stays silent.
	 */
	private Collection findLogFiles(@NotNull FileHandler logger) {
		Class<java.util.logging.FileHandler> handler = java.util.logging.FileHandler.class;
		Field field = null;
		for (Field candidate : handler.getDeclaredFields()) {
			if ("files".equals(candidate.getName())) {
				field = candidate;
			}
		}
		if (field == null) {
			System.err.println("Failed to detect log file.\n" +
					"Please ensure you run the program under Sun/Oracle JRE");
			return null;
		}
		try {
			field.setAccessible(true);
		} catch (RuntimeException e) {
			// The runtime keeps java.util.logging closed; the caller then looks for the new log
			// files in the logs directory instead.
			return null;
		}

		try {
			Object objects = field.get(logger);
			if (objects == null || !objects.getClass().isArray()) {
				System.err.println("Failed to detect log file: invalid logger instance");
				return null;
			}
			try {
				if (Array.getLength(objects) <= 0) {
					return null;
				}
				Collection files = new HashSet();
				for (int i = 0; i < Array.getLength(objects); i++) {
					files.add(((File) Array.get(objects, i)));
				}
				return files.isEmpty() ? null : files;
			} catch (IllegalArgumentException e1) {
				System.err.println("Failed to detect log file: " + e1.getMessage());
				return null;
			} catch (ArrayIndexOutOfBoundsException e1) {
				String message = e1.getMessage();
				if (message == null) {
					message = "log files are not initialized";
				}
				System.err.println("Failed to detect log file: " + message);
				return null;
			}
		} catch (IllegalAccessException e) {
			String message = e.getMessage();
			if (message == null) {
				message = "illegal access to log file field";
			}
			System.err.println("Failed to detect log file: " + message);
			return null;
		}
	}

	@NotNull
	private Set listRegularFiles(@NotNull File parent) {
		Set files = new HashSet();
		File[] children = parent.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isFile()) {
					files.add(child);
				}
			}
		}
		return files;
	}

	private boolean isLogFile(@Nullable File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		String name = file.getName();
		// Matches names starting with the application name and ending in .log, e.g. subgit.0.log
		// for name subgit.
		return name.startsWith(this.name) && name.endsWith(".log");
	}

	@NotNull
	Collection getLogFiles() {
		if (loggedFiles != null) {
			return loggedFiles;
		}
		Collection result = new HashSet();
		File[] files = directory.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (isLogFile(files[i])) {
				result.add(files[i]);
			}
		}
		return result;
	}

	public void deleteLogs() {
		// Closing first ends writes to the files before they are removed. A file that cannot be
		// deleted is skipped and the rest are still tried.
		close();
		for (File file : (Collection<File>)getLogFiles()) {
			try {
				FileUtils.deleteFile(file);
			} catch (CoreException e) {
				// skip
			}
		}
	}

	void archiveTo(@NotNull File dest) {
		Collection files = getLogFiles();
		OutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			// Each log file becomes one zip entry under its bare name, copied in 10 KB chunks. An
			// IOException or CoreException stops the copy and leaves whatever was already written.
			// Both streams are closed in any case.
			fos = FileUtils.openOutputStream(dest, false);
			zos = new ZipOutputStream(fos);
			byte[] buf = new byte[10240];
			for (File file : (Collection<File>)files) {
				zos.putNextEntry(new ZipEntry(file.getName()));
				InputStream fis = null;
				try {
					fis = FileUtils.openInputStream(file);
					while (true) {
						int len = fis.read(buf);
						if (len < 0) {
							break;
						}
						zos.write(buf, 0, len);
					}
				} finally {
					FileUtils.closeQuietly(fis);
				}
				zos.closeEntry();
			}
		} catch (CoreException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		} finally {
			FileUtils.closeQuietly(zos);
			FileUtils.closeQuietly(fos);
		}
	}

	@Override
	public void publish(@NotNull LogRecord record) {
		if (fileHandler != null) {
			fileHandler.publish(record);
		}
	}

	@Override
	public void flush() {
		if (fileHandler != null) {
			fileHandler.flush();
		}
	}

	@Override
	public void close() {
		if (fileHandler != null) {
			fileHandler.close();
		}
	}
}
