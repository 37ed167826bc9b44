package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * An SVN project in an SVN repository on this machine, found from a base directory.
 */
public class LocalMapping implements PathMapping {

    @NotNull
    private final RepoLocation location;

    private LocalMapping(@NotNull RepoLocation location) {
        this.location = location;
    }

    /**
     * The repository is at the lookup path (relative to the base directory, or absolute); the
     * project is at the source path in it, or is the whole repository when that is null.
     */
    @NotNull
    public static LocalMapping create(@NotNull File baseDir, @NotNull String lookupPath, @Nullable String sourcePath) {
        File repository = new File(lookupPath).isAbsolute() ? new File(lookupPath) : new File(baseDir, lookupPath);
        RepoLocation location = RepoLocation.fromFile(repository.toPath().normalize().toFile());
        return new LocalMapping(sourcePath == null ? location : location.appendPath(sourcePath));
    }

    @NotNull
    public RepoLocation getLocation() {
        return location;
    }
}
