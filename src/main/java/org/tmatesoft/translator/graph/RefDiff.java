/*
 * Compares two ref snapshots, each indexed by commit, and splits the refs into those that stay on
 * the same commit and those that changed. Both results keep the order in which refs are met and
 * are exposed as read-only views.
 */
package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefDiff {

  @NotNull
  private final Set unchanged;
  @NotNull
  private final Map changes;

  /**
   * The first pass walks the old index: a ref still found at the same commit in the new index is
   * unchanged, and any other gets a change with only the old id. The second pass walks the new
   * index, skips unchanged refs, and either records an addition or completes the earlier change
   * with the new id. Example: branch b at c1 before and at c2 after is first (c1, none), then (c1,
   * c2), a move.
   */
  public static RefDiff compare(@NotNull RefIndex oldReferences, @NotNull RefIndex newReferences) {
    Map modifications = new LinkedHashMap();
    Set unchanged = new LinkedHashSet();

    for (SkipRecord refId : (Set<SkipRecord>) oldReferences.getCommitIds()) {
      Set oldRefNames = oldReferences.getRefs(refId);
      Set newRefNames = newReferences.getRefs(refId);
      for (RefName refName : (Set<RefName>) oldRefNames) {
        // Matching needs both name and type to agree, because RefName equality compares both.
        if (newRefNames.contains(refName)) {
          unchanged.add(refName);
        } else {
          RefChange change = new RefChange(refId, null);
          modifications.put(refName, change);
        }
      }
    }

    for (SkipRecord refId : (Set<SkipRecord>) newReferences.getCommitIds()) {
      Set refNames = newReferences.getRefs(refId);
      for (RefName refName : (Set<RefName>) refNames) {
        if (unchanged.contains(refName)) {
          continue;
        }
        RefChange change = (RefChange) modifications.get(refName);
        if (change == null) {
          change = new RefChange(null, refId);
        } else {
          change = new RefChange(change.getOldId(), refId);
        }
        modifications.put(refName, change);
      }
    }

    return new RefDiff(unchanged, modifications);
  }

  RefDiff(@NotNull Set unchangedRefs, @NotNull Map changes) {
    // Both are views over the collections built in compare.
    unchanged = Collections.unmodifiableSet(unchangedRefs);
    this.changes = Collections.unmodifiableMap(changes);
  }

  @NotNull
  public Set getUnchanged() {
    return unchanged;
  }

  public boolean isUnchanged(@Nullable RefName refName) {
    return unchanged.contains(refName);
  }

  @NotNull
  public Map<RefName, RefChange> getChanges() {
    return changes;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RefDiff diff = (RefDiff) o;

    if (!unchanged.equals(diff.unchanged)) return false;
    if (!changes.equals(diff.changes)) return false;

    return true;
  }

  public int hashCode() {
    int result = unchanged.hashCode();
    result = 31 * result + changes.hashCode();
    return result;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ReferenceDiff");
    sb.append("[not modified = ").append(unchanged);
    sb.append(", modifications = ").append(changes);
    sb.append(']');
    return sb.toString();
  }
}
