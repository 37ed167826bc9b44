/*
 * Collects the values that the JvmConfig constructor reads. Setters store values as given, with no
 * checks. build hands this builder to JvmConfig, which copies the scalar fields and wraps the
 * options list.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable collector for JvmConfig. Defaults are timeout 0, retry count 5, debug off and no
 * options. Every config built from one builder shares its options list.
 */
public class JvmConfigBuilder {

    /**
     * Stays null until setHome is called. JvmConfig passes it through ResultUnwrapper.check when a
     * config is built.
     */
    private File home = null;

    private File workDir = null;

    private String executable = null;

    private int timeout = 0;
    /**
     * Held in seconds. JvmConfig.getLaunchTimeout multiplies it by 1000, so a value of 30 becomes
     * 30000 ms.
     */
    private int launchTimeout = 0;
    private int retryCount = 5;
    private boolean debug = false;

    @NotNull
    private final List options = new ArrayList();

    public JvmConfigBuilder() {
    }

    @Nullable
    public File getWorkDir() {
        return workDir;
    }

    public void setWorkDir(@Nullable File workDir) {
        this.workDir = workDir;
    }

    @Nullable
    public File getHome() {
        return home;
    }

    public void setHome(@Nullable File home) {
        this.home = home;
    }

    @Nullable
    public String getExecutable() {
        return executable;
    }

    public void setExecutable(@Nullable String executable) {
        this.executable = executable;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getLaunchTimeout() {
        return launchTimeout;
    }

    public void setLaunchTimeout(int launchTimeout) {
        this.launchTimeout = launchTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Duplicates are kept in order. fromSettings calls this once for each configured option, or
     * for each default option.
     */
    public void addOption(String option) {
        options.add(option);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it also changes what later
     * builds see.
     */
    @NotNull
    public List getOptions() {
        return options;
    }

    @NotNull
    public JvmConfig build() {
        // Can be called more than once. Each call reads the builder's current values.
        return new JvmConfig(this);
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

}
