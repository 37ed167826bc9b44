/*
 * Marks a hint that serves as a map key in HintCounter, which is why equals and hashCode are
 * redeclared. resolveEntries turns the key into a non-null list of entries for a repository
 * layout.
 */
package org.tmatesoft.translator.authors;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.Hint;
import org.tmatesoft.translator.sync2.RepositoryLayout;

public interface HintKey extends Hint {

    @NotNull
    List resolveEntries(RepositoryLayout repository);

    boolean equals(Object obj);

    int hashCode();
}
