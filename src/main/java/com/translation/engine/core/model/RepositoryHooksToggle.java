package com.translation.engine.core.model;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Switches the hooks of a local SVN repository on or off around the work a commit does on it.
 */
public interface RepositoryHooksToggle {

    /**
     * Called with enable true before reading from the repository and false before writing to it.
     */
    void toggleHooks(@NotNull SVNRepository repository, boolean enable);
}
