package org.tmatesoft.translator.sync2;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A file or directory and the backup copy made of it before it was changed.
 */
public class Backup {

    @NotNull
    private final File originalPath;
    @NotNull
    private final File backupPath;

    public Backup(@NotNull File originalPath, @NotNull File backupPath) {
        this.originalPath = originalPath;
        this.backupPath = backupPath;
    }

    /**
     * Where the file or directory was backed up from, and where a restore puts it back.
     */
    @NotNull
    public File getOriginalPath() {
        return originalPath;
    }

    @NotNull
    public File getBackupPath() {
        return backupPath;
    }

    @Override
    public String toString() {
        return originalPath + " -> " + backupPath;
    }
}
