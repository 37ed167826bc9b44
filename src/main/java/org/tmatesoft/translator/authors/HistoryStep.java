package org.tmatesoft.translator.authors;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.Hint;

/**
 * The node that closes a path, as a resolver sees it: its hint, the paths that meet there, whether
 * it is already in SVN, its position on the path and its number of parents.
 */
public class HistoryStep {

    @Nullable
    private final Hint hint;
    @NotNull
    private final Set ancestors;
    private final boolean ignored;
    private final int index;
    private final int count;

    public HistoryStep(@Nullable Hint hint, @NotNull Set ancestors, boolean ignored, int index, int count) {
        this.hint = hint;
        this.ancestors = ancestors;
        this.ignored = ignored;
        this.index = index;
        this.count = count;
    }

    @Nullable
    public Hint getHint() {
        return hint;
    }

    @NotNull
    public Set getAncestors() {
        return ancestors;
    }

    /**
     * True when the node is already in SVN, so its hint says nothing about the new work.
     */
    public boolean isIgnored() {
        return ignored;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }
}
