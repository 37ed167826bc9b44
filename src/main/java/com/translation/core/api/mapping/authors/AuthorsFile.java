/*
 * Maps SVN user names to Git identities and back from a fixed list of entries. The forward lookup
 * takes the first entry whose SVN name is equal, case-sensitively. The reverse lookup tries email,
 * then full name, then the fallback, which is SearchOrder.DEFAULT when none is given.
 */
package com.translation.core.api.mapping.authors;

import com.bridge.core.lib.translation.SearchOrder;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * The entries of an authors file, used as the authors mapping: an SVN user found in the file gets
 * its name and email, any other user goes to the fallback mapping.
 */
public class AuthorsFile implements SearchOrder, Iterable<AuthorEntry> {

    @NotNull
    private final List<AuthorEntry> entries;
    @NotNull
    private final SearchOrder fallback;

    public AuthorsFile(@NotNull List<AuthorEntry> entries, @Nullable SearchOrder fallback) {
        // Entries are copied into an unmodifiable list, so later changes to the caller's list do
        // not reach the mapping and iterating callers cannot remove entries.
        this.entries = Collections.unmodifiableList(new ArrayList<AuthorEntry>(entries));
        this.fallback = fallback == null ? SearchOrder.DEFAULT : fallback;
    }

    @NotNull
    public Iterator<AuthorEntry> iterator() {
        return entries.iterator();
    }

    /** The entry of the SVN user, or null. */
    @Nullable
    public AuthorEntry findBySvnName(@Nullable String svnName) {
        for (AuthorEntry entry : entries) {
            // A null name matches no entry; with duplicate SVN names, the earlier line wins.
            if (entry.getSvnName().equals(svnName)) {
                return entry;
            }
        }
        return null;
    }

    @Nullable
    public String getShortName(@NotNull PersonIdent ident) {
        // Email wins over name: an ident whose email matches one entry, ignoring case, maps there
        // even when another entry has its exact full name.
        for (AuthorEntry entry : entries) {
            if (entry.getEmail().equalsIgnoreCase(ident.getEmailAddress())) {
                return entry.getSvnName();
            }
        }
        for (AuthorEntry entry : entries) {
            if (entry.getFullName().equals(ident.getName())) {
                return entry.getSvnName();
            }
        }
        return fallback.getShortName(ident);
    }

    @NotNull
    public PersonIdent getPersonIdent(@Nullable String author, @NotNull String hint, @NotNull Date date) {
        // Surrounding spaces are dropped for the lookup, but the fallback gets the author
        // untrimmed.
        AuthorEntry entry = findBySvnName(author == null ? null : author.trim());
        if (entry == null) {
            return fallback.getPersonIdent(author, hint, date);
        }
        return new PersonIdent(entry.getFullName(), entry.getEmail(), date, TimeZone.getTimeZone("UTC"));
    }
}
