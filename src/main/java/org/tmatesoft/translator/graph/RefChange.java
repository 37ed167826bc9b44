/*
 * Records how one ref changed between two snapshots as an old and a new commit id, at least one of
 * them non-null. A null old id means added, a null new id means deleted, and two different ids
 * mean moved.
 */
package org.tmatesoft.translator.graph;

import com.shared.git.core.util.ResultUnwrapper;
import com.bridge.core.lib.model.SkipRecord;

import org.jetbrains.annotations.Nullable;

public class RefChange {

  @Nullable
  private SkipRecord oldId;
  @Nullable
  private SkipRecord newId;

  public RefChange(@Nullable SkipRecord oldId, @Nullable SkipRecord newId) {
    // Fails when both ids are null, since such a change would describe nothing.
    ResultUnwrapper.check(oldId != null || newId != null);

    this.oldId = oldId;
    this.newId = newId;
  }

  @Nullable
  public SkipRecord getOldId() {
    return oldId;
  }

  @Nullable
  public SkipRecord getNewId() {
    return newId;
  }

  public boolean isAdded() {
    return oldId == null && newId != null;
  }

  public boolean isDeleted() {
    return oldId != null && newId == null;
  }

  /**
   * Two equal non-null ids match none of the three predicates, and toString reports that as an
   * invalid modification.
   */
  public boolean isMoved() {
    return oldId != null && newId != null && !oldId.equals(newId);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RefChange ref = (RefChange)o;

    if (oldId != null ? !oldId.equals(ref.oldId) : ref.oldId != null) return false;
    if (newId != null ? !newId.equals(ref.newId) : ref.newId != null) return false;

    return true;
  }

  public int hashCode() {
    int result = oldId != null ? oldId.hashCode() : 0;
    result = 31 * result + (newId != null ? newId.hashCode() : 0);
    return result;
  }

  public String toString() {
    if (isAdded()) {
      return "[added " + newId + "]";
    }
    if (isMoved()) {
      return "[moved " + oldId + " -> " + newId +"]";
    }
    if (isDeleted()) {
      return "[deleted " + oldId + "]";
    }
    return "[invalid reference modification]";
  }
}
