package com.translation.core.api.mapping.authors;

import org.jetbrains.annotations.NotNull;

/**
 * One line of an authors file: an SVN user name and the Git name and email it maps to.
 */
public final class AuthorEntry {

    @NotNull
    private final String svnName;
    @NotNull
    private final String fullName;
    @NotNull
    private final String email;

    public AuthorEntry(@NotNull String svnName, @NotNull String fullName, @NotNull String email) {
        this.svnName = svnName;
        this.fullName = fullName;
        this.email = email;
    }

    @NotNull
    public String getSvnName() {
        return svnName;
    }

    @NotNull
    public String getFullName() {
        return fullName;
    }

    @NotNull
    public String getEmail() {
        return email;
    }

    /** The line form: "svnName = Full Name <email>". */
    @Override
    public String toString() {
        return svnName + " = " + fullName + " <" + email + ">";
    }
}
