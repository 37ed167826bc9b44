/*
 * Represents a move of a reference from one commit id to another, either end possibly null, plus
 * whether the move creates the reference. Factories cover creating a reference at a target, a
 * plain move between two ids, and a start with only a create mode. Modifications chain through
 * merge when one ends where the next begins.
 */
package org.tmatesoft.translator.commit;

import com.bridge.core.lib.model.SkipRecord;

import org.tmatesoft.translator.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReferenceModification {

    private final SkipRecord from;
    
    private final SkipRecord to;
    
    private final CreateMode createMode;

    /**
     * No start: the reference is created pointing at to.
     */
    public static ReferenceModification forCreate(@NotNull SkipRecord to) {
        return new ReferenceModification(null, to, CreateMode.CREATE);
    }

    public static ReferenceModification between(@NotNull SkipRecord from, @NotNull SkipRecord to) {
        return new ReferenceModification(from, to, CreateMode.NOT_CREATE);
    }

    /**
     * Leaves the end null and takes the create mode as given.
     */
    public static ReferenceModification withCreateMode(@NotNull SkipRecord from, @NotNull CreateMode mode) {
        return new ReferenceModification(from, null, mode);
    }

    public ReferenceModification(@Nullable SkipRecord from, @Nullable SkipRecord to, @NotNull CreateMode createMode) {
        this.from = from;
        this.to = to;
        this.createMode = createMode;
    }

    @Nullable
    public SkipRecord getFrom() {
        return from;
    }

    @Nullable
    public SkipRecord getTo() {
        return to;
    }

    @NotNull
    public CreateMode getCreateMode() {
        return createMode;
    }

    /**
     * Chains two modifications; only possible when this one ends where the other one starts.
     */
    @Nullable
    public ReferenceModification merge(@NotNull ReferenceModification other) {
        // Example: A to B merged with B to C gives A to C; A to B merged with C to D gives null.
        if (!CompareUtils.areEqual(getTo(), other.getFrom())) {
            return null;
        }
        return new ReferenceModification(getFrom(), other.getTo(), mergeCreateMode(getCreateMode(), other.getCreateMode()));
    }

    @NotNull
    private static CreateMode mergeCreateMode(@NotNull CreateMode m1, @NotNull CreateMode m2) {
        // CREATE if either side creates, so a chain that creates at any step still creates.
        if ((m1 == CreateMode.CREATE) || (m2 == CreateMode.CREATE)) {
            return CreateMode.CREATE;
        } else {
            return CreateMode.NOT_CREATE;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReferenceModification that = (ReferenceModification) o;

        // Equality and hash use only from and to; two modifications differing only in create mode
        // count as equal.
        if (to != null ? !to.equals(that.to) : that.to != null) {
            return false;
        }
        if (from != null ? !from.equals(that.from) : that.from != null) {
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
        // Prints as <from X to Y>; the create mode is not shown.
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append("from ").append(from);
        sb.append(" to ").append(to);
        sb.append('>');
        return sb.toString();
    }
}
