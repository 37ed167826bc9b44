/*
 * Wraps a JGit object id in an immutable value that can be compared, hashed and printed as hex,
 * with one shared zero instance meaning no object. Every factory funnels into the private
 * constructor, which copies the given id. fromObjectId keeps null as null, while the static
 * toObjectId maps null back to the zero id.
 */
package com.bridge.core.lib.model;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Id of a Git object (commit, tree or blob) as the engine passes it around; the all-zero id stands
 * for "no object".
 */
public final class SkipRecord implements Comparable<SkipRecord> {

    /**
     * zero(), zeroId() and empty() all hand out this one instance.
     */
    private static final SkipRecord ZERO = new SkipRecord(ObjectId.zeroId());

    @NotNull
    private final ObjectId id;

    private SkipRecord(@NotNull AnyObjectId id) {
        // copy() yields an immutable ObjectId, so a caller that later reuses a mutable id cannot
        // change this record.
        this.id = id.copy();
    }

    @NotNull
    public static SkipRecord of(@NotNull AnyObjectId id) {
        return new SkipRecord(id);
    }

    @NotNull
    public static SkipRecord create(@NotNull AnyObjectId id) {
        return of(id);
    }

    /** Null for a null id. */
    @Nullable
    public static SkipRecord fromObjectId(@Nullable AnyObjectId id) {
        // Null stays null here rather than becoming ZERO, which lets RefUpdates report a ref that
        // had no old target as null.
        return id == null ? null : of(id);
    }

    @NotNull
    public static SkipRecord fromTree(@NotNull AnyObjectId tree) {
        return of(tree);
    }

    @NotNull
    public static SkipRecord fromCommit(@NotNull RevCommit commit) {
        return of(commit);
    }

    @NotNull
    public static SkipRecord parse(@NotNull String hex) {
        // ObjectId.fromString takes a full 40-character hex name and throws for other input.
        return of(ObjectId.fromString(hex));
    }

    @NotNull
    public static SkipRecord zero() {
        return ZERO;
    }

    @NotNull
    public static SkipRecord zeroId() {
        return ZERO;
    }

    @NotNull
    public static SkipRecord empty() {
        return ZERO;
    }

    /** The JGit id of a record, the zero id for null. */
    @NotNull
    public static ObjectId toObjectId(@Nullable SkipRecord record) {
        return record == null ? ObjectId.zeroId() : record.id;
    }

    @NotNull
    public ObjectId getId() {
        return id;
    }

    @NotNull
    public ObjectId toObjectId() {
        return id;
    }

    public boolean isZero() {
        // Compares by value, so a record built with of(ObjectId.zeroId()) also counts as zero.
        return ObjectId.zeroId().equals(id);
    }

    @NotNull
    public String name() {
        return id.name();
    }

    public int compareTo(@NotNull SkipRecord o) {
        return id.compareTo(o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkipRecord && id.equals(((SkipRecord) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.name();
    }
}
