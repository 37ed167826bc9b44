// Stands in for the SVN library's class SVNFileUtil.
package org.tmatesoft.svn.core.internal.wc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/**
 * File operations that report failures as {@link SVNException}, and the platform flags.
 */
public final class SVNFileUtil {

    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static final boolean isWindows = OS.startsWith("windows");
    public static final boolean isOS2 = OS.startsWith("os/2");
    public static final boolean isOSX = OS.startsWith("mac");
    public static final boolean isBSD = OS.contains("bsd");
    public static final boolean isLinux = OS.contains("linux");
    public static final boolean isSolaris = OS.contains("sunos") || OS.contains("solaris");
    public static final boolean isOpenVMS = OS.contains("openvms");

    /** A stream that discards what is written to it. */
    public static final OutputStream DUMMY_OUT = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };

    /** A stream with nothing to read. */
    public static final InputStream DUMMY_IN = new InputStream() {
        @Override
        public int read() {
            return -1;
        }
    };

    private SVNFileUtil() {
    }

    private static SVNException error(String message, Throwable cause) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR,
                message + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : "")), cause);
    }

    /** Closes the stream and ignores failures; null is allowed. */
    public static void closeFile(@Nullable Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    @NotNull
    public static InputStream openFileForReading(File file) throws SVNException {
        try {
            return new BufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw error("Cannot read from '" + file + "'", e);
        }
    }

    @NotNull
    public static OutputStream openFileForWriting(File file) throws SVNException {
        try {
            return new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            throw error("Cannot write to '" + file + "'", e);
        }
    }

    /** Writes the text in the given charset, replacing the file's contents. */
    public static void writeToFile(File file, String contents, String charset) throws SVNException {
        try {
            Files.write(file.toPath(), contents.getBytes(charset == null ? "UTF-8" : charset));
        } catch (IOException e) {
            throw error("Cannot write to '" + file + "'", e);
        }
    }

    /** Reads the whole file as UTF-8 text. */
    @NotNull
    public static String readFile(File file) throws SVNException {
        return new String(readFully(file), StandardCharsets.UTF_8);
    }

    /** Reads the rest of the stream as UTF-8 text; the stream stays open. */
    @NotNull
    public static String readFile(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) >= 0; ) {
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @NotNull
    public static byte[] readFully(File file) throws SVNException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw error("Cannot read from '" + file + "'", e);
        }
    }

    /** Moves the file, replacing an existing target. */
    public static void rename(File source, File target) throws SVNException {
        try {
            try {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw error("Cannot rename '" + source + "' to '" + target + "'", e);
        }
    }

    /** Deletes a file or an empty directory; a missing file or null is fine. */
    public static void deleteFile(@Nullable File file) throws SVNException {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw error("Cannot delete '" + file + "'", e);
        }
    }

    /** Deletes the file or the whole tree, ignoring failures; directories only when deleteDirs is set. */
    public static void deleteAll(@Nullable File file, boolean deleteDirs) {
        if (file == null) {
            return;
        }
        boolean directory = Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS);
        if (directory) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteAll(child, deleteDirs);
                }
            }
        }
        if (!directory || deleteDirs) {
            file.delete();
        }
    }

    /** Copies a file or a whole directory tree, keeping the executable flag. */
    public static void copy(File source, File target, boolean safe, boolean copyAdminDirectories) throws SVNException {
        try {
            if (source.isDirectory()) {
                Files.createDirectories(target.toPath());
                File[] children = source.listFiles();
                if (children != null) {
                    for (File child : children) {
                        copy(child, new File(target, child.getName()), safe, copyAdminDirectories);
                    }
                }
            } else {
                File parent = target.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    Files.createDirectories(parent.toPath());
                }
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException e) {
            throw error("Cannot copy '" + source + "' to '" + target + "'", e);
        }
    }

    @NotNull
    public static File createTempDirectory(String name) throws SVNException {
        try {
            return Files.createTempDirectory(name + ".").toFile();
        } catch (IOException e) {
            throw error("Cannot create temporary directory", e);
        }
    }

    /**
     * Creates a new empty file named name+suffix in the directory, or name.N+suffix when that is
     * taken, and returns it.
     */
    @NotNull
    public static File createUniqueFile(File parent, String name, String suffix, boolean useUuid) throws SVNException {
        String dotSuffix = suffix == null ? "" : (suffix.startsWith(".") || suffix.isEmpty() ? suffix : "." + suffix);
        try {
            for (int i = 0; ; i++) {
                File file = new File(parent, i == 0 ? name + dotSuffix : name + "." + i + dotSuffix);
                if (file.createNewFile()) {
                    return file;
                }
            }
        } catch (IOException e) {
            throw error("Cannot create a file in '" + parent + "'", e);
        }
    }

    public static void setExecutable(File file, boolean executable) {
        file.setExecutable(executable, false);
    }

    /** The target of a symbolic link, or null when the file is not one. */
    @Nullable
    public static String getSymlinkName(File link) {
        try {
            return Files.isSymbolicLink(link.toPath()) ? Files.readSymbolicLink(link.toPath()).toString() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Looks at the first kilobyte: null when it looks like text, "application/octet-stream"
     * when it holds a zero byte or mostly control characters.
     */
    @Nullable
    public static String detectMimeType(InputStream input) throws IOException {
        byte[] buffer = new byte[1024];
        int length = 0;
        for (int read; length < buffer.length && (read = input.read(buffer, length, buffer.length - length)) > 0; ) {
            length += read;
        }
        int binary = 0;
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xFF;
            if (b == 0) {
                return "application/octet-stream";
            }
            if (b < 0x20 && b != '\n' && b != '\r' && b != '\t' && b != '\f' && b != 0x1B) {
                binary++;
            }
        }
        return length > 0 && binary * 100 / length > 15 ? "application/octet-stream" : null;
    }
}
