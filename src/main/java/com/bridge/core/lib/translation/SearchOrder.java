package com.bridge.core.lib.translation;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.PersonIdentProvider;

import java.util.Date;

/**
 * Maps SVN authors to Git identities and back (the authors mapping).
 */
public interface SearchOrder {

    /** Author names kept as they are, with an empty email. */
    SearchOrder DEFAULT = new PersonIdentProvider();

    /** The SVN author name of a Git identity. */
    @Nullable
    String getShortName(@NotNull PersonIdent ident);

    /** The Git identity of an SVN author, at the given time; the second argument is the SVN path or email hint. */
    @NotNull
    PersonIdent getPersonIdent(@Nullable String author, @NotNull String hint, @NotNull Date date);
}
