package org.tmatesoft.translator.util;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The Git repository's configuration is not valid; names the Git directory it was found in.
 */
public class ConfigException extends TranslatorException {

    @Nullable
    private final File directory;

    public ConfigException(@Nullable File directory, @Nullable String message, Object... args) {
        super((Throwable) null, message, args);
        this.directory = directory;
    }

    @Nullable
    public File getDirectory() {
        return directory;
    }
}
