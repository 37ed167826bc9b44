package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Refs grouped by the commit they point at, as built by RefIndexBuilder. Lookups of a commit
 * without refs give an empty set, never null.
 */
public class RefIndex {

    @NotNull
    private final Map<SkipRecord, Set<RefName>> refsByCommit;

    public RefIndex(@NotNull Map refsByCommit) {
        this.refsByCommit = Collections.unmodifiableMap(refsByCommit);
    }

    @NotNull
    public Set<SkipRecord> getCommitIds() {
        return refsByCommit.keySet();
    }

    @NotNull
    public Set<RefName> getRefs(SkipRecord commitId) {
        Set<RefName> refs = refsByCommit.get(commitId);
        return refs == null ? Collections.<RefName>emptySet() : Collections.unmodifiableSet(refs);
    }

    @NotNull
    public Set<RefName> getRefsAt(SkipRecord commitId) {
        return getRefs(commitId);
    }

    @NotNull
    public Set<RefName> refsFor(SkipRecord commitId) {
        return getRefs(commitId);
    }

    @NotNull
    public Set<RefName> lookup(SkipRecord commitId) {
        return getRefs(commitId);
    }

    @NotNull
    public Set<SkipRecord> keys() {
        return getCommitIds();
    }

    /**
     * The commit a ref points at, or null when the index does not hold the ref.
     */
    public SkipRecord findCommit(@NotNull RefName ref) {
        for (Map.Entry<SkipRecord, Set<RefName>> entry : refsByCommit.entrySet()) {
            if (entry.getValue().contains(ref)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public boolean equals(Object o) {
        return this == o || (o instanceof RefIndex && refsByCommit.equals(((RefIndex) o).refsByCommit));
    }

    public int hashCode() {
        return refsByCommit.hashCode();
    }

    public String toString() {
        return "RefIndex" + refsByCommit;
    }
}
