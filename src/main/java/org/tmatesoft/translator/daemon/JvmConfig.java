/*
 * Builds and holds the launch settings of a daemon JVM: home file, optional work directory,
 * executable name or class path, timeouts, retry count, debug flag and JVM options. `fromArea`
 * clears the area's settings store and then reads it. `fromSettings` copies the daemon section
 * into a `JvmConfigBuilder`, and the constructor copies the builder's values, passing home and
 * executable through `ResultUnwrapper.check`. `resolveExecutable` turns a single executable name
 * into a file relative to a given directory, and gives null for a path list.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.GitConfigWriter;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.sync2.BaseTranslator;

/**
 * Holds configuration for a JVM instance that can be launched.
 */
public class JvmConfig {

    private static final String NOVERIFY_OPTION = "-noverify";
    private static final String CLIENT_OPTION = "-client";
    private static final String HEADLESS_OPTION = "-Djava.awt.headless=true";
    private static final String JNA_OPTION = "-Djna.nosys=true";

    /**
     * Used only when the settings list no options of their own. A configured list replaces these
     * four entirely rather than adding to them.
     */
    private static final List DEFAULT_OPTIONS = Arrays.asList(NOVERIFY_OPTION, CLIENT_OPTION, HEADLESS_OPTION, JNA_OPTION);

    public static final int SUCCESS_CODE = 0;

    public static final int NONE = -1;

    @NotNull
    private final File home;

    @Nullable
    private final File workDir;

    @NotNull
    private final String executableName;

    private final int timeout;
    private final int launchTimeout;
    private final int retryCount;
    private final boolean debug;

    private final List options;

    @Nullable
    public static JvmConfig fromArea(BaseTranslator area) {
        SettingsAccessor accessor = area.getStorageContext();
        // The store is cleared before `getStore` is called, so the config is built from whatever
        // `getStore` returns after the clear.
        accessor.clearStore();
        return fromSettings(accessor.getStore());
    }

    /**
     * The daemon section of the settings: its pid file is the home, its lib value (a directory or
     * a class path) the executable name. Null when the section has neither, i.e. is missing.
     */
    @Nullable
    public static JvmConfig fromSettings(@NotNull GitSettings settings) {
        GitConfigWriter writer = GitConfigWriter.fromSettings(settings);
        // Both the pid file and the lib value must be set. If either is missing, null is returned
        // and no builder is made, so callers must handle a null config.
        if (writer.getPidFile() == null || writer.getLibDirectory() == null) {
            return null;
        }

        JvmConfigBuilder builder = new JvmConfigBuilder();
        builder.setHome(writer.getPidFile());
        builder.setWorkDir(writer.getWorkDir());
        builder.setExecutable(writer.getLibDirectory());
        builder.setRetryCount(writer.getRetryCount());
        builder.setDebug(writer.isDebug());
        builder.setTimeout(writer.getTimeout());
        builder.setLaunchTimeout(writer.getLaunchTimeout());

        List list;
        if (writer.hasOptions()) {
            list = writer.getOptions();
        } else {
            list = DEFAULT_OPTIONS;
        }

        // Options are added in list order, so the JVM receives them in the order they were
        // configured.
        for (Iterator it = list.iterator(); it.hasNext();) {
            String s = (String) it.next();
            builder.addOption(s);
        }

        return builder.build();
    }

    JvmConfig(@NotNull JvmConfigBuilder builder) {
        this.home = resolveHome(builder);
        this.executableName = resolveExecutableName(builder);
        this.timeout = resolveTimeout(builder);
        this.launchTimeout = builder.getLaunchTimeout();
        this.retryCount = resolveRetryCount(builder);
        this.debug = resolveDebug(builder);
        this.options = resolveOptions(builder);
        this.workDir = resolveWorkDir(builder);
    }

    @NotNull
    private File resolveHome(@NotNull JvmConfigBuilder builder) {
        return (File) com.shared.git.core.util.ResultUnwrapper.check(builder.getHome());
    }

    @Nullable
    private File resolveWorkDir(@NotNull JvmConfigBuilder builder) {
        return builder.getWorkDir();
    }

    @NotNull
    private String resolveExecutableName(@NotNull JvmConfigBuilder builder) {
        return (String) com.shared.git.core.util.ResultUnwrapper.check((Object) builder.getExecutable());
    }

    private int resolveTimeout(@NotNull JvmConfigBuilder builder) {
        return builder.getTimeout();
    }

    private int resolveRetryCount(JvmConfigBuilder builder) {
        return builder.getRetryCount();
    }

    private boolean resolveDebug(JvmConfigBuilder builder) {
        return builder.isDebug();
    }

    private List resolveOptions(JvmConfigBuilder builder) {
        List list = builder.getOptions();
        // An empty builder list becomes the shared immutable empty list. Otherwise the result is
        // an unmodifiable view over the list the builder returns, so changes made to that list
        // through the builder would still show through.
        if (list.isEmpty()) {
            return Collections.emptyList();
        }

        return Collections.unmodifiableList(list);
    }

    @NotNull
    public File getHome() {
        return home;
    }

    @NotNull
    public String getExecutableName() {
        return executableName;
    }

    @Nullable
    public File resolveExecutable(@NotNull File file) {
        // A name with no path separator character is one executable. A relative name is resolved
        // against `file`, so "lib" with /repo gives /repo/lib, and an absolute name is kept as it
        // is. A name containing the separator, such as "a.jar:b.jar" on Unix, is treated as a path
        // list and gives null.
        if (executableName.indexOf(File.pathSeparatorChar) < 0) {
            // Just executable name
            File executable = new File(executableName);
            if (!executable.isAbsolute() ) {
                executable = new File(file, executableName);
            }

            return executable;
        }

        // Detected PATH variable value
        return null;
    }

    public int getTimeout() {
        return timeout;
    }

    /** Milliseconds to wait for a started daemon to answer; 0 for the client's default. */
    public int getLaunchTimeout() {
        // The builder value is in seconds and is multiplied on read, so 30 becomes 30000; a stored
        // 0 stays 0.
        return launchTimeout * 1000;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isDebug() {
        return debug;
    }

    @NotNull
    public List getOptions() {
        return options;
    }

    /**
     * The home of the shared daemon the repository is registered with; null when there is none.
     */
    @Nullable
    public File getDaemonHomeFile() {
        return workDir;
    }

}
