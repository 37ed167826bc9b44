/*
 * Filters locations by their Git repository root: a location with no root never passes, and a null
 * working or backup file matches nothing.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * Keeps only the locations whose Git repository is the working file or the backup file.
 */
class WorkingFiles implements RepositoryFilter {

    @Nullable
    private final File workingFile;
    @Nullable
    private final File backupFile;

    WorkingFiles(@Nullable File workingFile, @Nullable File backupFile) {
        this.workingFile = workingFile;
        this.backupFile = backupFile;
    }

    public boolean accepts(@NotNull LocationOptions options) {
        File root = options.getGitRepositoryRoot();
        return root != null && (sameFile(root, workingFile) || sameFile(root, backupFile));
    }

    /**
     * Compares absolute forms only, so relative and absolute spellings of one path match, while
     * paths that differ by links or dot segments do not.
     */
    private static boolean sameFile(@NotNull File root, @Nullable File file) {
        return file != null && root.getAbsoluteFile().equals(file.getAbsoluteFile());
    }
}
