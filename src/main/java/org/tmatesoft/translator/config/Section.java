/*
 * Holds one section's credentials, repository paths and authors command as they were read from a
 * SectionBuilder. The constructor copies each builder value through a private read method, and the
 * class has no setters. The char arrays are the same objects the builder holds, so clearing a
 * password array through either one affects both. Every value except the name and the enabled flag
 * may be null.
 */
package org.tmatesoft.translator.config;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Section {

    @NotNull
    private String name;
    @Nullable
    private final String email;
    /**
     * The password-like values are char arrays, and their getters return them without copying.
     */
    @Nullable
    private final char[] password;
    @Nullable
    private final File certFile;
    @Nullable
    private final char[] certPassword;
    @Nullable
    private final File keyFile;
    @Nullable
    private final char[] keyPassword;
    @Nullable
    private final File repositoryRoot;
    @Nullable
    private final File workingDir;
    /**
     * A plain boolean, so a builder that never called setEnabled yields false.
     */
    private final boolean enabled;
    /**
     * Copied from the builder's mapper; null when none was set.
     */
    @Nullable
    private final ProcessCommand mapper;

    /**
     * The values are read once, so builder setters called after construction do not change this
     * section's fields, although the array contents stay shared.
     */
    public Section(@NotNull SectionBuilder builder) {
        name = readName(builder);
        email = readEmail(builder);
        password = readPassword(builder);
        certFile = readCertFile(builder);
        certPassword = readCertPassword(builder);
        keyFile = readKeyFile(builder);
        keyPassword = readKeyPassword(builder);
        repositoryRoot = readRepositoryRoot(builder);
        workingDir = readWorkingDir(builder);
        enabled = readEnabled(builder);
        mapper = readMapper(builder);
    }

    @NotNull
    public String getName() {
        return name;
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
     * Each read method returns the matching builder getter unchanged; none of them applies
     * defaults or validation.
     */
    @NotNull
    private String readName(@NotNull SectionBuilder builder) {
        return builder.getName();
    }

    @Nullable
    private String readEmail(@NotNull SectionBuilder builder) {
        return builder.getEmail();
    }

    @Nullable
    private char[] readPassword(@NotNull SectionBuilder builder) {
        return builder.getPassword();
    }

    @Nullable
    private File readCertFile(@NotNull SectionBuilder builder) {
        return builder.getCertFile();
    }

    @Nullable
    private  char[] readCertPassword(SectionBuilder builder) {
        return builder.getCertPassword();
    }

    @Nullable
    private File readKeyFile(@NotNull SectionBuilder builder) {
        return builder.getKeyFile();
    }

    @Nullable
    private char[] readKeyPassword(SectionBuilder builder) {
        return builder.getKeyPassword();
    }

    @Nullable
    private File readRepositoryRoot(SectionBuilder builder) {
        return builder.getRepositoryRoot();
    }

    private File readWorkingDir(SectionBuilder builder) {
        return builder.getWorkingDir();
    }

    private boolean readEnabled(SectionBuilder builder) {
        return builder.isEnabled();
    }

    @Nullable
    private ProcessCommand readMapper(SectionBuilder builder) {
        return builder.getMapper();
    }

    /**
     * Like the other getters, these return the stored references directly.
     */
    public File getCertFile() {
        return certFile;
    }

    public char[] getCertPassword() {
        return certPassword;
    }

    public File getKeyFile() {
        return keyFile;
    }

    public char[] getKeyPassword() {
        return keyPassword;
    }

    public File getRepositoryRoot() {
        return repositoryRoot;
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ProcessCommand getMapper() {
        return mapper;
    }
}
