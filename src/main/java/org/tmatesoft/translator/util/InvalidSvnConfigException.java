package org.tmatesoft.translator.util;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The SVN side's configuration cannot be loaded or is not valid; names the directory it belongs to.
 */
public class InvalidSvnConfigException extends TranslatorException {

    @Nullable
    private final File directory;

    /**
     * Creates an error that names no directory.
     */
    public static InvalidSvnConfigException create(@Nullable String message, Object... args) {
        return new InvalidSvnConfigException((Throwable) null, (File) null, message, args);
    }

    public InvalidSvnConfigException(@Nullable File directory, @Nullable String message, Object... args) {
        this((Throwable) null, directory, message, args);
    }

    public InvalidSvnConfigException(@Nullable Throwable cause, @Nullable File directory, @Nullable String message, Object... args) {
        super(cause, message, args);
        this.directory = directory;
    }

    @Nullable
    public File getDirectory() {
        return directory;
    }
}
