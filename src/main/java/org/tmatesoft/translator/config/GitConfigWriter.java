package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the daemon's settings ("[daemon]" section): the Java process that runs the
 * translation, its binaries, pid file, logging and revision limits.
 */
public class GitConfigWriter {

    private static final ConfigStore SECTION = ConfigStore.JVM_SECTION;

    private static final CommandSpec JAVA_HOME = CommandSpec.create(SECTION, "javaHome");
    private static final CommandSpec WORK_DIR = CommandSpec.create(SECTION, "workDirectory");
    private static final CommandSpec EXECUTABLE = CommandSpec.create(SECTION, "javaExecutable");
    private static final CommandSpec TIMEOUT = CommandSpec.create(SECTION, "timeout");
    private static final CommandSpec LAUNCH_TIMEOUT = CommandSpec.create(SECTION, "launchTimeout");
    private static final CommandSpec RETRY_COUNT = CommandSpec.create(SECTION, "retryCount");
    private static final CommandSpec DEBUG = CommandSpec.create(SECTION, "debug");
    private static final CommandSpec JAVA_OPTIONS = CommandSpec.create(SECTION, "javaOptions");
    private static final CommandSpec LIB_DIRECTORY = CommandSpec.create(SECTION, "lib");
    private static final CommandSpec PID_FILE = CommandSpec.create(SECTION, "pid");
    private static final CommandSpec LOG_DIRECTORY = CommandSpec.create(SECTION, "logs");
    private static final CommandSpec MAX_REVISIONS = CommandSpec.create(SECTION, "maxRevisions");
    private static final CommandSpec REMOTES = CommandSpec.create(SECTION, "remote");

    /** Written by setDefaultJvmOptions. */
    private static final List DEFAULT_JVM_OPTIONS = Arrays.asList("-noverify", "-client", "-Djava.awt.headless=true", "-Djna.nosys=true");
    private static final String DEFAULT_LOG_DIRECTORY = "logs";
    private static final String DEFAULT_EXECUTABLE = "bin/java";

    @NotNull
    private final GitSettings settings;

    public GitConfigWriter(@NotNull GitSettings settings) {
        this.settings = settings;
    }

    @NotNull
    public static GitConfigWriter fromSettings(@NotNull GitSettings settings) {
        return new GitConfigWriter(settings);
    }

    /** The Java home; the running JVM's home when unset. */
    @NotNull
    public File getHome() {
        File home = settings.getFile(JAVA_HOME);
        return home != null ? home : new File(System.getProperty("java.home"));
    }

    @Nullable
    public File getWorkDir() {
        return settings.getFile(WORK_DIR);
    }

    /** The Java executable, relative to the home unless absolute; "bin/java" when unset. */
    @NotNull
    public String getExecutable() {
        return settings.getStringOrDefault(EXECUTABLE, DEFAULT_EXECUTABLE);
    }

    /** -1 when unset. */
    public int getTimeout() {
        return settings.getInt(TIMEOUT, -1);
    }

    /** Seconds to wait for a started daemon to answer; 0 (the client's default) when unset. */
    public int getLaunchTimeout() {
        return settings.getInt(LAUNCH_TIMEOUT, 0);
    }

    /** -1 when unset. */
    public int getRetryCount() {
        return settings.getInt(RETRY_COUNT, -1);
    }

    public boolean isDebug() {
        return settings.getBoolean(DEBUG, false);
    }

    public boolean hasOptions() {
        return settings.getString(JAVA_OPTIONS) != null;
    }

    @NotNull
    public List getOptions() {
        return settings.getList(JAVA_OPTIONS);
    }

    /** The "lib" value as written: a directory or a class path; null when unset. */
    @Nullable
    public String getLibDirectory() {
        return settings.getString(LIB_DIRECTORY);
    }

    public void setBinariesDirectory(@NotNull String path) {
        settings.setString(LIB_DIRECTORY, path);
    }

    public void setLibDirectory(@NotNull File directory) {
        settings.setFile(LIB_DIRECTORY, directory);
    }

    public void setDefaultLogging() {
        settings.setString(LOG_DIRECTORY, DEFAULT_LOG_DIRECTORY);
    }

    public void setDefaultJvmOptions() {
        settings.setList(JAVA_OPTIONS, DEFAULT_JVM_OPTIONS);
    }

    /** The daemon's pid file, a relative value resolved against the root; null when unset. */
    @Nullable
    public File getPidFile() {
        return settings.getFile(PID_FILE);
    }

    public void setPidFile(@NotNull String path) {
        settings.setString(PID_FILE, path);
    }

    public void setPidFile(@NotNull File file) {
        settings.setFile(PID_FILE, file);
    }

    public void setMaxRevisions(long maxRevisions) {
        settings.setLong(MAX_REVISIONS, maxRevisions);
    }

    public void unsetMaxRevisions() {
        settings.remove(MAX_REVISIONS);
    }

    /** Replaces the listed remotes; an empty list removes the key. */
    public void setRemotes(@NotNull List remotes) {
        if (remotes.isEmpty()) {
            settings.remove(REMOTES);
        } else {
            settings.setList(REMOTES, remotes);
        }
    }

    public void setWorkDirectory(@NotNull File directory) {
        settings.setFile(WORK_DIR, directory);
    }
}
