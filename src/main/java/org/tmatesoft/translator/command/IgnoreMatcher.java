package org.tmatesoft.translator.command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.Messages;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

import com.shared.lib.core.errors.CoreException;

/**
 * The program's binaries in one directory: the jar files of a lib directory and the version recorded beside them.
 * {@link #forEnvironment} gives the binaries this program runs from, {@link #forFile} those installed into a
 * directory (a repository's or the shared daemon's lib directory). Installing merges the jars into one jar there
 * ({@link FatJarBuilder}) and records the version beside it.
 */
public class IgnoreMatcher {

    /**
     * The binaries this program runs from: the jar files of its class path, when they all lie in one directory.
     * Null when the program does not run from jars (e.g. from class directories), so there is nothing to install.
     */
    @Nullable
    public static IgnoreMatcher forEnvironment(@NotNull PlatformEnvironment environment) {
        File dir = null;
        final List<File> jars = new ArrayList<File>();
        for (File entry : environment.getClassPathModel().getEntries()) {
            if (!entry.isFile() || !entry.getName().endsWith(".jar")) {
                return null;
            }
            final File parent = entry.getAbsoluteFile().getParentFile();
            if (dir == null) {
                dir = parent;
            } else if (!dir.equals(parent)) {
                return null;
            }
            jars.add(entry.getAbsoluteFile());
        }
        return dir == null ? null : new IgnoreMatcher(dir, jars, ProductVersion.getInstance());
    }

    /**
     * The binaries installed in a directory; null when it holds no jar file.
     */
    @Nullable
    public static IgnoreMatcher forFile(@NotNull File dir) {
        final List<File> jars = ClassPath.parse(dir, dir.getAbsolutePath()).getEntries();
        if (jars.isEmpty()) {
            return null;
        }
        return new IgnoreMatcher(dir.getAbsoluteFile(), jars, ProductVersion.readFromDirectory(dir));
    }

    @NotNull
    private final File directory;
    @NotNull
    private final List<File> jars;
    @Nullable
    private final ProductVersion version;

    private IgnoreMatcher(@NotNull File directory, @NotNull List<File> jars, @Nullable ProductVersion version) {
        this.directory = directory;
        this.jars = jars;
        this.version = version;
    }

    /**
     * The version of these binaries; null when an installed directory records none.
     */
    @Nullable
    public ProductVersion getVersion() {
        return version;
    }

    /**
     * True when libDir is the directory these binaries lie in.
     */
    public boolean isIgnored(@NotNull File libDir) {
        return samePath(directory, libDir);
    }

    /**
     * Installs these binaries into dir as one jar, replacing the jar files there, and records their version. Returns false when
     * dir already is their directory or the copy fails (logged).
     */
    public boolean installBinaries(@NotNull File dir) {
        if (samePath(directory, dir)) {
            return false;
        }
        try {
            FileUtils.mkdirs(dir);
            // merged into one jar named after the program, checked by loading the program's main classes
            final File target = new File(dir, ProductVersion.getInstance().getProgramName() + ".jar");
            final File merged = new File(dir, target.getName() + ".tmp");
            final FatJarBuilder builder = new FatJarBuilder(merged);
            for (File jar : jars) {
                builder.addJar(jar);
            }
            AppLogger.getLogger().info("Binaries installed: %s", builder.finish());
            builder.verify(true);
            // jars of an older install may be named otherwise: they would stay on the class path
            for (File old : FileUtils.listFiles(dir)) {
                if (old.isFile() && old.getName().endsWith(".jar")) {
                    FileUtils.deleteFile(old);
                }
            }
            if (!merged.renameTo(target)) {
                AppLogger.getLogger().info("Failed to install binaries into '%s'.", dir);
                return false;
            }
        } catch (CoreException e) {
            AppLogger.getLogger().info(e, "Failed to install binaries into '%s'.", dir);
            return false;
        } catch (TranslatorException e) {
            AppLogger.getLogger().info(e, "Failed to install binaries into '%s'.", dir);
            return false;
        }
        if (version != null) {
            version.saveToDirectory(dir);
        }
        return true;
    }

    /**
     * The content of a resource (e.g. a sample script) as these binaries ship it; null when they don't have it.
     */
    @Nullable
    public byte[] getScriptContent(@NotNull String resourcePath) {
        final URLClassLoader loader = createLoader();
        try {
            final InputStream in = loader.getResourceAsStream(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
            if (in == null) {
                return null;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                FileUtils.copy(in, out);
            } finally {
                in.close();
            }
            return out.toByteArray();
        } catch (CoreException e) {
            AppLogger.getLogger().info(e);
            return null;
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
            return null;
        } finally {
            close(loader);
        }
    }

    /**
     * The help and configuration texts as these binaries ship them; null when they don't have them.
     */
    @Nullable
    public Messages getMessages() {
        final URLClassLoader loader = createLoader();
        try {
            return new Messages(ResourceBundle.getBundle(Messages.COMMANDS_BUNDLE_NAME, Locale.getDefault(), loader),
                    ResourceBundle.getBundle(Messages.OPTIONS_BUNDLE_NAME, Locale.getDefault(), loader),
                    ResourceBundle.getBundle(Messages.CONFIG_BUNDLE_NAME, Locale.getDefault(), loader));
        } catch (MissingResourceException e) {
            AppLogger.getLogger().info(e);
            return null;
        } finally {
            close(loader);
        }
    }

    @NotNull
    private URLClassLoader createLoader() {
        final List<URL> urls = new ArrayList<URL>();
        for (File jar : jars) {
            try {
                urls.add(jar.toURI().toURL());
            } catch (MalformedURLException e) {
                AppLogger.getLogger().info(e);
            }
        }
        // no parent: only what these jars hold is found
        return new URLClassLoader(urls.toArray(new URL[urls.size()]), null);
    }

    private static void close(@NotNull URLClassLoader loader) {
        try {
            loader.close();
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
        }
    }

    private static boolean samePath(@NotNull File a, @NotNull File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }
}
