package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

/**
 * Which side wins when a change cannot be translated: the Git side stays safe, the Subversion side
 * stays safe, or the program decides.
 */
public enum SyncMode {
    GIT_SAFE("gitSafe"),
    SVN_SAFE("svnSafe"),
    AUTO("auto");

    @NotNull
    private final String name;

    SyncMode(@NotNull String name) {
        this.name = name;
    }

    /**
     * @return the name the mode is stored under in the configuration
     */
    @NotNull
    public String getName() {
        return name;
    }
}
