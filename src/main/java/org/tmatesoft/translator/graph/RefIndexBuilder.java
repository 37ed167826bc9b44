/*
 * Groups refs by the commit they point to and hands that grouping to a new RefIndex. Commits and
 * refs keep insertion order, and adding the same ref to the same commit twice keeps one entry.
 */
package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RefIndexBuilder {

  private final Map refsByCommit;

  public RefIndexBuilder() {
    this.refsByCommit = new LinkedHashMap();
  }

  /**
   * Returns this so calls can be chained.
   */
  public RefIndexBuilder add(RefName ref, SkipRecord commit) {
    Set refs = (Set) refsByCommit.get(commit);
    if (refs == null) {
      refs = new LinkedHashSet();
      refsByCommit.put(commit, refs);
    }
    refs.add(ref);
    return this;
  }

  public RefIndex build() {
    return new RefIndex(refsByCommit);
  }
}
