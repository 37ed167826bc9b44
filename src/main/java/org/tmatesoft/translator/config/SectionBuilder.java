/*
 * Mutable holder for one section's values. SectionApplier fills it through setters, and build
 * turns it into a Section. The name is fixed at construction; every other value starts as null,
 * and enabled starts as false. Values are stored as given, char arrays included. build passes this
 * builder to the Section constructor, which copies the values current at that moment.
 */
package org.tmatesoft.translator.config;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SectionBuilder {

    @NotNull
    private String name;
    @Nullable
    private String email;
    @Nullable
    private char[] password;
    @Nullable
    private File certFile;
    @Nullable
    private char[] certPassword;
    @Nullable
    private File keyFile;
    @Nullable
    private char[] keyPassword;
    @Nullable
    private File repositoryRoot;
    @Nullable
    private File workingDir;
    /**
     * Defaults to false, so a section is disabled unless setEnabled(true) is called before build.
     */
    private boolean enabled;
    @Nullable
    private ProcessCommand mapper;

    public SectionBuilder(@NotNull String name) {
        this.name = name;
    }

    public ProcessCommand getMapper() {
        return mapper;
    }

    public void setMapper(ProcessCommand mapper) {
        this.mapper = mapper;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setWorkingDir(File file) {
        this.workingDir = file;
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public void setRepositoryRoot(File file) {
        this.repositoryRoot = file;
    }

    public File getRepositoryRoot() {
        return repositoryRoot;
    }

    /**
     * Can be called more than once. Each call snapshots the values set so far into a new Section,
     * while the arrays stay shared between the builder and every section built from it.
     */
    @NotNull
    public Section build() {
        return new Section(this);
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public char[] getPassword() {
        return password;
    }

    /**
     * The array is kept rather than copied, so later changes the caller makes to it show up here.
     */
    public void setPassword(@Nullable char[] password) {
        this.password = password;
    }

    @Nullable
    public File getCertFile() {
        return certFile;
    }

    public void setCertFile(@Nullable File certFile) {
        this.certFile = certFile;
    }

    @Nullable
    public char[] getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(@Nullable char[] certPassword) {
        this.certPassword = certPassword;
    }

    @Nullable
    public File getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(@Nullable File keyFile) {
        this.keyFile = keyFile;
    }

    @Nullable
    public char[] getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(@Nullable char[] keyPassword) {
        this.keyPassword = keyPassword;
    }
}
