/*
 * Carries one contribution's ref set, context set, optional hint and two integer counts from the
 * constructor to getters, with no logic between them.
 */
package org.tmatesoft.translator.authors;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ChangeContext;
import org.tmatesoft.translator.graph.Hint;
import org.tmatesoft.translator.graph.RefName;

/**
 * Immutable record of one contribution. Both sets are stored as passed, without a copy, so later
 * changes made by the caller show through the getters.
 */
public class AuthorContribution {

    @NotNull private final Set<RefName> authors;
    @NotNull private final Set<ChangeContext> paths;
    @Nullable private final Hint revision;
    private final int lineCount;
    private final int changeCount;

    /**
     * Takes raw Sets, so the element types named by the typed fields are not enforced at this
     * call.
     */
    public AuthorContribution(@NotNull Set authors, @NotNull Set paths, @Nullable Hint revision, int lineCount, int changeCount) {
        this.authors = authors;
        this.paths = paths;
        this.revision = revision;
        this.lineCount = lineCount;
        this.changeCount = changeCount;
    }

    @NotNull
    public Set<RefName> getSelectedRefs() {
        return authors;
    }

    @NotNull
    public Set<ChangeContext> getAncestors() {
        return paths;
    }

    @Nullable
    public Hint getHint() {
        // May be null, since the constructor accepts a null revision.
        return revision;
    }

    public int getDepth() {
        // The depth reported here is the lineCount passed to the constructor.
        return lineCount;
    }

    public int getCount() {
        // The count reported here is the changeCount passed to the constructor.
        return changeCount;
    }

}
