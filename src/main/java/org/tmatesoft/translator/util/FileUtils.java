package org.tmatesoft.translator.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.shared.lib.core.errors.CoreException;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.Backup;

/**
 * File, directory and stream operations. Failures are raised as {@link CoreException} with a
 * message naming the file.
 */
public class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    @Nullable
    private static File tempDirectory;

    /**
     * Fixes the temporary directory, once the program has settled java.io.tmpdir, and creates it
     * when missing.
     */
    public static void initialize() {
        File dir = new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        tempDirectory = dir;
    }

    /**
     * The temporary directory fixed by {@link #initialize()}, or java.io.tmpdir before that.
     */
    @NotNull
    public static File getTempDirectory() {
        return tempDirectory != null ? tempDirectory : new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Decodes output of other programs, which write in the platform's charset.
     */
    @NotNull
    public static String bytesToString(@NotNull byte[] bytes) {
        return new String(bytes, java.nio.charset.Charset.defaultCharset());
    }

    @NotNull
    public static String lineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    @NotNull
    public static byte[] readBytes(@NotNull File file) throws CoreException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new CoreException("Failed to read file '" + file + "'", e);
        }
    }

    /**
     * Writes the bytes to the file, replacing its content; missing parent directories are created.
     */
    public static void writeBytes(@NotNull File file, @NotNull byte[] bytes) throws CoreException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new CoreException("Failed to write file '" + file + "'", e);
        }
    }

    /**
     * Creates the directory and its missing parents; an existing directory is left as it is.
     */
    public static void mkdirs(@NotNull File dir) throws CoreException {
        if (dir.isDirectory()) {
            return;
        }
        if (dir.exists()) {
            throw new CoreException("Cannot create directory '" + dir + "': a file with the same name exists");
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new CoreException("Failed to create directory '" + dir + "'");
        }
    }

    /**
     * Deletes a file or an empty directory. A missing file is not an error.
     */
    public static void deleteFile(@NotNull File file) throws CoreException {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw new CoreException("Failed to delete '" + file + "'", e);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing file is not an error.
     * Symbolic links are deleted, never followed.
     */
    public static void deleteTree(@NotNull File file) throws CoreException {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            for (File child : listFiles(file)) {
                deleteTree(child);
            }
        }
        deleteFile(file);
    }

    /**
     * Deletes a file or a directory tree as far as possible and reports nothing.
     */
    public static void delete(@Nullable File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Lists the directory's children; a missing directory or a file has none.
     */
    @NotNull
    public static File[] listFiles(@NotNull File dir) {
        File[] children = dir.listFiles();
        return children == null ? new File[0] : children;
    }

    /**
     * Copies a file, or a directory with everything in it, to the target path.
     */
    public static void copy(@NotNull File source, @NotNull File target) throws CoreException {
        try {
            if (source.isDirectory()) {
                mkdirs(target);
                for (File child : listFiles(source)) {
                    copy(child, new File(target, child.getName()));
                }
            } else {
                File parent = target.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    mkdirs(parent);
                }
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException e) {
            throw new CoreException("Failed to copy '" + source + "' to '" + target + "'", e);
        }
    }

    /**
     * Moves the file or directory to the target path; false when it could not be moved.
     */
    public static boolean move(@NotNull File source, @NotNull File target) {
        try {
            Files.move(source.toPath(), target.toPath());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Renames the file to a free name beside it ("name.bak", "name.bak.1", ...); the backup
     * records both paths.
     */
    @NotNull
    public static Backup backupOf(@NotNull File file) throws TranslatorException {
        File backupFile = freeSibling(file, ".bak");
        if (!move(file, backupFile)) {
            throw TranslatorException.create("Failed to rename '%s' to '%s'.", file, backupFile);
        }
        return new Backup(file, backupFile);
    }

    /**
     * Copies the directory to a free name beside it ("name.backup", "name.backup.1", ...); the
     * original stays in place.
     */
    @NotNull
    public static Backup createBackup(@NotNull File dir) throws TranslatorException {
        File backupDir = freeSibling(dir, ".backup");
        try {
            copy(dir, backupDir);
        } catch (CoreException e) {
            delete(backupDir);
            throw TranslatorException.wrap(e, "Failed to back up '%s'.", dir);
        }
        return new Backup(dir, backupDir);
    }

    /**
     * The backup record of the directory: where createBackup would put its copy. Nothing is moved
     * or copied.
     */
    @NotNull
    public static Backup getBackup(@NotNull File dir) {
        return new Backup(dir.getAbsoluteFile(), freeSibling(dir, ".backup"));
    }

    /**
     * Deletes the leftover renames that backupOf made beside the directory ("name.bak",
     * "name.bak.1", ...). Copies made by createBackup are kept: a running sync may still restore
     * from them. The directory itself stays.
     */
    public static void removeBackup(@NotNull File dir) {
        File absolute = dir.getAbsoluteFile();
        File parent = absolute.getParentFile();
        if (parent == null) {
            return;
        }
        String name = absolute.getName();
        for (File sibling : listFiles(parent)) {
            String siblingName = sibling.getName();
            if (siblingName.matches(java.util.regex.Pattern.quote(name) + "\\.bak(\\.\\d+)?")) {
                delete(sibling);
            }
        }
    }

    /**
     * The Git settings every mirror repository gets: line endings are stored and checked out as
     * they are, so the translation sees the bytes it writes.
     */
    public static void configure(@NotNull StoredConfig config) {
        config.setBoolean("core", null, "autocrlf", false);
    }

    @NotNull
    private static File freeSibling(@NotNull File file, @NotNull String suffix) {
        File absolute = file.getAbsoluteFile();
        File candidate = new File(absolute.getParentFile(), absolute.getName() + suffix);
        for (int i = 1; candidate.exists(); i++) {
            candidate = new File(absolute.getParentFile(), absolute.getName() + suffix + "." + i);
        }
        return candidate;
    }

    /**
     * The manifest of the jar the program runs from; an empty manifest when it runs from a
     * directory of classes that has none.
     */
    @NotNull
    public static Manifest getManifest() throws IOException {
        java.security.CodeSource source = FileUtils.class.getProtectionDomain().getCodeSource();
        File location;
        try {
            location = source == null ? null : new File(source.getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        if (location != null && location.isFile()) {
            try (JarFile jar = new JarFile(location)) {
                Manifest manifest = jar.getManifest();
                return manifest != null ? manifest : new Manifest();
            }
        }
        File manifestFile = location == null ? null : new File(location, JarFile.MANIFEST_NAME);
        if (manifestFile != null && manifestFile.isFile()) {
            try (InputStream in = new FileInputStream(manifestFile)) {
                return new Manifest(in);
            }
        }
        return new Manifest();
    }

    /**
     * A new manifest with the main attributes of the program's own, for a jar that is to start
     * the program the same way.
     */
    @NotNull
    public static Manifest createManifest() throws TranslatorException {
        Manifest manifest = new Manifest();
        try {
            manifest.getMainAttributes().putAll(getManifest().getMainAttributes());
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to read the program's manifest.");
        }
        manifest.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
        return manifest;
    }

    /**
     * Copies the input to the output until the input ends; neither stream is closed.
     */
    public static void copy(@NotNull InputStream in, @NotNull OutputStream out) throws CoreException {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new CoreException("Failed to copy stream", e);
        }
    }

    @NotNull
    public static InputStream openInputStream(@NotNull File file) throws CoreException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new CoreException("Failed to open file '" + file + "' for reading", e);
        }
    }

    @NotNull
    public static OutputStream openOutputStream(@NotNull File file, boolean append) throws CoreException {
        try {
            return new FileOutputStream(file, append);
        } catch (IOException e) {
            throw new CoreException("Failed to open file '" + file + "' for writing", e);
        }
    }

    /**
     * Closes the stream, reader or writer; null and errors on closing are ignored.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do: the data is already written or not needed
        }
    }

    public static boolean exists(@Nullable File file) {
        return file != null && file.exists();
    }

    public static boolean isFile(@Nullable File file) {
        return file != null && file.isFile();
    }

    public static boolean isSymlink(@NotNull File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    /**
     * True for a missing path and for a directory with no entries.
     */
    public static boolean isEmpty(@NotNull File dir) {
        return !dir.exists() || dir.isDirectory() && listFiles(dir).length == 0;
    }

    /**
     * True for an existing directory with no entries.
     */
    public static boolean isEmptyDirectory(@NotNull File dir) {
        return dir.isDirectory() && listFiles(dir).length == 0;
    }

    /**
     * True for an empty directory and for a directory that holds a bare Git repository.
     */
    public static boolean isBareOrEmpty(@NotNull File dir) {
        if (isEmpty(dir)) {
            return true;
        }
        return new File(dir, "HEAD").isFile() && new File(dir, "objects").isDirectory()
                && new File(dir, "refs").isDirectory();
    }

    /**
     * True for an existing directory that files can be created in.
     */
    public static boolean isWritableDirectory(@Nullable File dir) {
        return dir != null && dir.isDirectory() && Files.isWritable(dir.toPath());
    }

    /**
     * True when the path names an existing file that can be run.
     */
    public static boolean isValidPath(@Nullable File file) {
        return file != null && file.isFile() && file.canExecute();
    }

    @NotNull
    public static String describeFile(@NotNull File file) {
        return file.getAbsolutePath();
    }

    /**
     * Removes "." segments, resolves ".." segments and doubled or trailing separators of a path
     * written with '/'.
     */
    @NotNull
    public static String normalize(@NotNull String path) {
        String unified = path.replace(File.separatorChar, '/');
        boolean absolute = unified.startsWith("/");
        List<String> segments = new ArrayList<String>();
        for (String segment : unified.split("/")) {
            if (segment.length() == 0 || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment) && !segments.isEmpty() && !"..".equals(segments.get(segments.size() - 1))) {
                segments.remove(segments.size() - 1);
            } else {
                segments.add(segment);
            }
        }
        String joined = String.join("/", segments);
        return absolute ? "/" + joined : joined;
    }

    /**
     * The path of {@code path} seen from {@code base}, both written with '/': "a/b" for a path
     * inside base, "../.." for a path that contains base, "" for the same path.
     */
    @NotNull
    public static String relativize(@NotNull String path, @NotNull String base) {
        String[] target = split(normalize(path));
        String[] from = split(normalize(base));
        int common = 0;
        while (common < target.length && common < from.length && target[common].equals(from[common])) {
            common++;
        }
        StringBuilder result = new StringBuilder();
        for (int i = common; i < from.length; i++) {
            append(result, "..");
        }
        for (int i = common; i < target.length; i++) {
            append(result, target[i]);
        }
        return result.toString();
    }

    /**
     * The path of {@code file} inside {@code root}, written with '/' ("" for root itself), or null
     * when the file is not inside root.
     */
    @Nullable
    public static String getRelativePath(@NotNull File root, @NotNull File file) {
        String rootPath = normalize(root.getAbsolutePath());
        String filePath = normalize(file.getAbsolutePath());
        if (filePath.equals(rootPath)) {
            return "";
        }
        String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        return filePath.startsWith(prefix) ? filePath.substring(prefix.length()) : null;
    }

    /**
     * Adds the directory and what lies under it to the list, down to {@code depth} levels below
     * it (-1: no limit, 0: the directory alone); files are added only when {@code includeFiles}.
     * A missing directory adds nothing.
     */
    public static void collect(@NotNull File dir, int depth, boolean includeFiles, @NotNull List files) {
        if (!dir.isDirectory()) {
            return;
        }
        //noinspection unchecked
        files.add(dir);
        if (depth == 0) {
            return;
        }
        for (File child : listFiles(dir)) {
            if (child.isDirectory()) {
                collect(child, depth < 0 ? depth : depth - 1, includeFiles, files);
            } else if (includeFiles) {
                //noinspection unchecked
                files.add(child);
            }
        }
    }

    @NotNull
    private static String[] split(@NotNull String path) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        return trimmed.length() == 0 ? new String[0] : trimmed.split("/");
    }

    private static void append(@NotNull StringBuilder builder, @NotNull String segment) {
        if (builder.length() > 0) {
            builder.append('/');
        }
        builder.append(segment);
    }
}
