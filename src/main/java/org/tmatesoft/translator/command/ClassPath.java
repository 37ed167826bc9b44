/*
 * Builds an ordered list of class path entries in one of two ways: by splitting a string joined
 * with the platform path separator, or, when the string names one file or directory, by collecting
 * the .jar files found there. asString joins the list back into a single separator-joined string.
 * relativize turns each entry into a string, made relative to a home directory when both lie under
 * a given directory. resolveFile and isDirectoryEntry apply the same rule for locating a name
 * against a base directory as the scanning path does.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.util.FileUtils;

public class ClassPath {

    /**
     * Always splits on the path separator and never scans a directory, even when the string names
     * a single folder.
     */
    @NotNull
    public static ClassPath parse(@NotNull String path) {
        List<File> paths = splitPath(path);
        return new ClassPath(paths);
    }

    /**
     * A string containing a separator is split; any other string is resolved against dir and
     * scanned for jars.
     */
    @NotNull
    public static ClassPath parse(@NotNull File dir, @NotNull String path) {
        List<File> paths = collect(dir, path);
        return new ClassPath(paths);
    }

    @NotNull
    private final List<File> entries;

    private ClassPath(@NotNull List<File> entries) {
        this.entries = entries;
    }

    @NotNull
    public List<File> getEntries() {
        return entries;
    }

    /**
     * A single entry is returned through getPath, so it stays relative if it was built relative;
     * two or more entries are each made absolute and joined, e.g. [a.jar, b.jar] on Unix gives
     * "<cwd>/a.jar:<cwd>/b.jar".
     */
    @NotNull
    public String asString() {
        List<File> entries = getEntries();

        if (entries.size() == 0) {
            return "";
        }
        if (entries.size() == 1) {
            return entries.get(0).getPath();
        }

        StringBuilder builder = new StringBuilder(entries.get(0).getAbsolutePath());
        for (int i = 1; i < entries.size(); i++) {
            builder.append(File.pathSeparatorChar).append(entries.get(i).getAbsolutePath());
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return asString();
    }

    // Entries under dir are made relative to home when home is under dir as well.
    @NotNull
    public List<String> relativize(@NotNull File dir, @NotNull File home) {
        List<String> paths = new ArrayList<String>();
        // Both paths are converted to '/' form and normalized so that SVNPathUtil.isAncestor
        // compares like with like.
        String dirPath = FileUtils.normalize(dir.getAbsolutePath().replace(File.separatorChar, '/'));
        String homePath = FileUtils.normalize(home.getAbsolutePath().replace(File.separatorChar, '/'));

        for (File entry : getEntries()) {
            boolean relativityRequired = false;
            String path = entry.getAbsolutePath().replace(File.separatorChar, '/');
            if (SVNPathUtil.isAncestor(dirPath, path)) {
                if (SVNPathUtil.isAncestor(dirPath, homePath)) {
                    relativityRequired = true;
                }
            }
            // Entries that are not rewritten keep their absolute '/'-separated form.
            paths.add(relativityRequired ? FileUtils.relativize(path, homePath) : path);
        }
        return paths;
    }

    @NotNull
    private static List<File> collect(@NotNull File dir, @NotNull String path) {
        if (containsSeparator(path)) {
            return splitPath(path);
        }
        return scanDirectory(dir, path);
    }

    private static boolean containsSeparator(String path) {
        return path.contains(File.pathSeparator);
    }

    /**
     * StringTokenizer skips empty tokens, and "." becomes the absolute current directory; for
     * example "lib/a.jar:." on Unix yields [<cwd>/lib/a.jar, <cwd>].
     */
    @NotNull
    private static List<File> splitPath(@NotNull String path) {
        List<File> entries = new ArrayList<File>();
        StringTokenizer parser = new StringTokenizer(path, File.pathSeparator);

        while (parser.hasMoreTokens()) {
            String entryPath = parser.nextToken();
            if (!"".equals(entryPath) && !".".equals(entryPath)) {
                entries.add(new File(entryPath).getAbsoluteFile());
            } else {
                entries.add(new File("").getAbsoluteFile());
            }
        }

        return entries;
    }

    /**
     * A file is kept only if its name ends in .jar, and a directory contributes only its direct
     * .jar children, with no recursion. A missing path, or a null result from listFiles, gives an
     * empty list, and the order is whatever listFiles returns.
     */
    @NotNull
    private static List<File> scanDirectory(@NotNull File dir, @NotNull String path) {
        List<File> entries = new ArrayList<File>();
        File entry = resolveFile(dir, path);
        File[] children = null;

        if (entry.isFile()) {
            children = new File[] { entry };
        } else if (entry.isDirectory()) {
            children = entry.listFiles();
        }

        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isFile() && children[i].getName().endsWith(".jar")) {
                entries.add(children[i]);
            }
        }

        return entries;
    }

    /**
     * Absolute names are returned unchanged; relative ones are resolved under dir.
     */
    @NotNull
    public static File resolveFile(File dir, String name) {
        File path = new File(name);
        if (path.isAbsolute()) {
            return path;
        }
        return new File(dir, path.getPath());
    }

    /**
     * True only for a name without separators that resolves to an existing directory, which is
     * exactly the case that parse(dir, path) scans for jars.
     */
    public static boolean isDirectoryEntry(@NotNull File dir, @NotNull String name) {
        if (containsSeparator(name)) {
            return false;
        }
        return resolveFile(dir, name).isDirectory();
    }

}
