/*
 * Immutable pair of commit ids marking a range, where from may be null, as ofTarget builds it.
 * Equality and hash use both ends, with two null ends counting as equal.
 */
package org.tmatesoft.translator.commit;

import com.bridge.core.lib.model.SkipRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitRange {

    /**
     * ReferenceCommand compares against this shared instance by identity, so only EMPTY itself
     * counts as no tree change; an equal but separate range does not.
     */
    public static final CommitRange EMPTY = new CommitRange(SkipRecord.empty(), SkipRecord.empty());

    @Nullable
    private final SkipRecord from;

    @NotNull
    private final SkipRecord to;

    /**
     * Builds a range with a null start and the given end.
     */
    public static CommitRange ofTarget(@NotNull SkipRecord to) {
        return new CommitRange(null, to);
    }

    public CommitRange(@Nullable SkipRecord from, @NotNull SkipRecord to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CommitRange that = (CommitRange) o;

        if (from != null ? !from.equals(that.from) : that.from != null) {
            return false;
        }
        if (to != null ? !to.equals(that.to) : that.to != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = from != null ? from.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints as <from X to Y>, with null shown for a missing start.
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append("from ").append(from);
        sb.append(" to ").append(to);
        sb.append('>');
        return sb.toString();
    }

    @Nullable
    public SkipRecord getFrom() {
        return from;
    }

    @NotNull
    public SkipRecord getTo() {
        return to;
    }
}
