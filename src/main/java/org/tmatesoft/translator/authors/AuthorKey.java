/*
 * Value object of a nullable name and email, usable as a hash key. equals and hashCode compare
 * both fields, with null equal only to null. toPersonIdent turns the pair into a JGit identity.
 */
package org.tmatesoft.translator.authors;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Name and email of a person, compared by value.
 */
public class AuthorKey {

    @Nullable
    private final String name;
    @Nullable
    private final String emailAddress;

    public AuthorKey(@Nullable String name, @Nullable String emailAddress) {
        this.name = name;
        this.emailAddress = emailAddress;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * The person as a Git identity; a missing name or email is empty.
     */
    @NotNull
    public PersonIdent toPersonIdent() {
        // Null fields become "", so a key with a null email gives an identity whose email is "".
        return new PersonIdent(name == null ? "" : name, emailAddress == null ? "" : emailAddress);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain AuthorKey.
        if (o == null || getClass() != o.getClass()) return false;
        AuthorKey that = (AuthorKey) o;
        return (name != null ? name.equals(that.name) : that.name == null)
                && (emailAddress != null ? emailAddress.equals(that.emailAddress) : that.emailAddress == null);
    }

    public int hashCode() {
        // With both fields null the hash is 0; with only the name null it is 31 times the email's
        // hash. This matches equals, so equal keys hash alike.
        int result = name != null ? name.hashCode() : 0;
        return 31 * result + (emailAddress != null ? emailAddress.hashCode() : 0);
    }

    public String toString() {
        return name + " <" + emailAddress + ">";
    }
}
