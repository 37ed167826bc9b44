package com.tools.vcs.bridge.core;

import com.tools.vcs.bridge.model.BridgeConfig;
import com.tools.vcs.bridge.model.ContextMode;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The Git repository that settings and properties are read for. The repository is opened on first
 * use and closed by dispose.
 */
public class RepositoryContext {

    /**
     * directory is a working tree or a Git directory (bare or not), or a folder inside one. DEFAULT
     * is the only mode; settings are then read through config (BridgeConfig.getBoolean).
     */
    @NotNull
    public static RepositoryContext create(@NotNull File directory, @NotNull ContextMode mode, @NotNull BridgeConfig config) {
        return new RepositoryContext(directory);
    }

    @NotNull
    private final File directory;
    @Nullable
    private Repository repository;

    private RepositoryContext(@NotNull File directory) {
        this.directory = directory;
    }

    /**
     * Opens the repository on the first call.
     */
    @NotNull
    public Repository getRepository() throws TranslatorException {
        if (repository == null) {
            RepositoryBuilder builder = new RepositoryBuilder().findGitDir(directory);
            if (builder.getGitDir() == null) {
                throw new TranslatorException("No Git repository found at '%s'.", directory);
            }
            try {
                repository = builder.build();
            } catch (IOException e) {
                throw TranslatorException.wrap(e, "Cannot open Git repository at '%s'.", builder.getGitDir());
            }
        }
        return repository;
    }

    /**
     * Closes the repository if it was opened.
     */
    public void dispose() {
        if (repository != null) {
            repository.close();
            repository = null;
        }
    }
}
