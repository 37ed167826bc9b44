/*
 * Holds one chain of nodes in the commit graph, together with the refs reachable from it and the
 * per-resolver state that yields its branch candidates and shelf probability. A path is started by
 * initFromNode at a commit and handed to that commit's parent. It grows through initFromChain for
 * each single-parent, single-child ancestor and gets its last node through initFromMerge, so nodes
 * run from the newest commit toward its ancestors. Each of these calls lets every resolver visit
 * the HintState entry kept for its kind. initCandidates turns those entries into results and
 * empties them, inheritFrom may replace the results with a ranked one, and makeUnmodifiable
 * freezes the path.
 */
package org.tmatesoft.translator.graph;

import com.shared.git.core.util.ResultUnwrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.authors.AuthorContribution;
import org.tmatesoft.translator.authors.AuthorLine;
import org.tmatesoft.translator.authors.AuthorResolver;
import org.tmatesoft.translator.authors.HintLevel;
import org.tmatesoft.translator.authors.HistoryStep;
import org.tmatesoft.translator.authors.RankedResult;
import org.tmatesoft.translator.authors.ShelfProbabilityBuilder;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.push.planner.HintAccumulator;

public class CommitGraphPath implements ChangeContext {

  /**
   * Index of the parent this path leads to from its starting node; 0 for a first-parent path.
   */
  private final int depth;
  @NotNull
  private List nodes;
  @NotNull
  private Set reachableRefs;
  @NotNull
  private List entries;
  @NotNull
  private List branchCandidates;
  @NotNull
  private HintLevel shelfProbability;  

  public CommitGraphPath(int depth) {
    this.depth = depth;
    nodes = new ArrayList();
    // Capacity for one entry per EntryKind.
    entries = new ArrayList(EntryKind.values().length);
    branchCandidates = new ArrayList();
    shelfProbability = HintLevel.DEFAULT;
    reachableRefs = Collections.emptySet();
  }

  /**
   * Returns the branch candidates collected for this path.
   */
  @NotNull
  public List getBranchCandidates() {
    return branchCandidates;
  }

  /**
   * @return shelf probability of this path
   */
  @NotNull
  public HintLevel getShelfProbability() {
    return shelfProbability;
  }

  public boolean containsNode(CommitRef commit) {
    return getNodes().contains(commit);
  }

  public CommitRef getFirstNode() {
    ResultUnwrapper.check(!nodes.isEmpty());
    return (CommitRef) nodes.get(0);
  }

  public int getDepth() {
    return depth;
  }

  public CommitRef getLastNode() {
    ResultUnwrapper.check(!nodes.isEmpty());
    return (CommitRef) nodes.get(nodes.size() - 1);
  }

  public List getNodes() {
    return getNodeList();
  }
  
  @NotNull
  private List getNodeList() {
    return nodes;
  }

  @NotNull
  public Set getReachableRefs() {
    return reachableRefs;
  }

  /**
   * When several entries share the resolver's kind, the last one wins; when none does, the
   * resolver supplies an entry, which is appended and reused by later calls for that kind.
   */
  private HintState findEntry(AuthorResolver resolver) {
    HintState entry = null;

    for (HintState candidate : (List<HintState>) entries) {
      if (candidate.getKind() == resolver.getKind()) {
        entry = candidate;
      }
    }

    if (entry == null) {
      entry = resolver.getRepository();
      entries.add(entry);
    }

    return entry;
  }

  void initFromNode(NodeState node, List attributes, List authors, Set refs, int nodeParents) {
    nodes.add(node);

    reachableRefs = mergeRefs(node, refs);

    for (AuthorResolver resolver : (List<AuthorResolver>) authors) {
      HintState entry = findEntry(resolver);
      Hint nodeAttrs = findNodeFor(attributes, resolver);
      // The contribution sees the refs at the starting node, the paths ending there, the matching
      // annotation (null if the resolver gave none), this path's depth and the node's parent
      // count.
      AuthorContribution step = new AuthorContribution(refs, node.getIncomingContexts(), nodeAttrs, depth, nodeParents);
      resolver.visitEntry(entry, step);
    }
  }

  /**
   * Example: with no own refs and one incoming path carrying {a}, that path's set object is
   * returned. With own refs {b} and incoming paths carrying {a} and {a, b}, the union {a, b}
   * equals the second set, so that set is returned instead of the new one and equal sets end up
   * shared between paths.
   */
  private Set mergeRefs(NodeState node, Set refs) {
    Set parents = node.getIncomingContexts();

    // Without incoming paths, the refs at the node are used as given.
    if (parents.isEmpty()) {
      return refs;
    }

    if (refs.isEmpty() && parents.size() == 1) {
      // inherit from parent
      // might share common collection with parent
      return ((ChangeContext )parents.iterator().next()).getReachableRefs();
    }

    // need to agree on our reachable refs
    Set merged = new HashSet();
    merged.addAll(refs);
    for (ChangeContext parent : (Set<ChangeContext>) parents) {
      merged.addAll(parent.getReachableRefs());
    }

    // try to reuse collection
    for (ChangeContext parent : (Set<ChangeContext>) parents) {
      if (merged.equals(parent.getReachableRefs())) {
        return parent.getReachableRefs();
      }
    }

    // no matching collection to reuse
    return merged;
  }

  void initFromMerge(NodeState node, List attributes, int nodeParents, List authors) {
    nodes.add(node);

    for (AuthorResolver resolver : (List<AuthorResolver>) authors) {
      HintState entry = findEntry(resolver);
      Hint nodeAttrs = findNodeFor(attributes, resolver);
      // The step index is this node's position in the path: after a start node and two chain
      // nodes, the merge node gets index 3.
      HistoryStep step = new HistoryStep(nodeAttrs, node.getIncomingContexts(), node.isFinished(), nodes.size() - 1, nodeParents);
      resolver.visitChange(entry, step);
    }
  }

  void initFromChain(NodeState node, List attributes, List authors) {
    nodes.add(node);

    for (AuthorResolver resolver : (List<AuthorResolver>) authors) {
      HintState entry = findEntry(resolver);
      Hint nodeAttrs = findNodeFor(attributes, resolver);
      AuthorLine line = new AuthorLine(nodeAttrs, nodes.size() - 1);
      resolver.visitLine(entry, line);
    }
  }

  /**
   * Returns the first annotation whose kind equals the resolver's kind, or null when none was
   * recorded.
   */
  private Hint findNodeFor(List attributes, AuthorResolver resolver) {
    for (Hint nodeAttrs : (List<Hint>) attributes) {
      if (resolver.getKind().equals(nodeAttrs.getKind())) {
        return nodeAttrs;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  void initCandidates(List authors) {
    shelfProbability = computeShelfProbability(authors);
    branchCandidates = computeBranchCandidates(authors);

    entries = Collections.emptyList();
  }

  /**
   * Overwrites both values from initCandidates with the ranking's statistics and results.
   */
  void inheritFrom(RankedResult result) {
    shelfProbability = result.getStats();
    branchCandidates = result.getResults();
  }

  /**
   * Replaces nodes and candidates with read-only views, so nothing more can be appended to this
   * path.
   */
  void makeUnmodifiable() {
    nodes = Collections.unmodifiableList(nodes);
    branchCandidates = Collections.unmodifiableList(branchCandidates);

    entries = Collections.emptyList();
  }

  @NotNull
  private HintLevel computeShelfProbability(List authors) {
    ShelfProbabilityBuilder shelf = new ShelfProbabilityBuilder();
    for (AuthorResolver resolver : (List<AuthorResolver>) authors) {
      HintState entry = findEntry(resolver);
      HintLevel stats = resolver.findStats(entry);
      if (stats == null) {
        continue;
      }
      shelf.add(stats);
    }
    return shelf.build();
  }

  /**
   * Weights that different resolvers give the same branch are gathered in one HintAccumulator per
   * branch. Only branches whose total value is above zero become candidates, and they are sorted
   * by BranchCandidate's natural order, since the HashMap gives them no fixed order.
   */
  private List computeBranchCandidates(List authors) {
    Map authorWeights = new HashMap();
    for (AuthorResolver resolver : (List<AuthorResolver>) authors) {
      HintState entry = findEntry(resolver);
      List resolved = resolver.findAuthors(entry, shelfProbability);
      for (BranchCandidate cand : (List<BranchCandidate>) resolved) {
        RefName branch = cand.getRef();
        HintAccumulator accumulatedWeight = (HintAccumulator) authorWeights.get(branch);
        if (accumulatedWeight == null) {
          accumulatedWeight = new HintAccumulator();
          authorWeights.put(branch, accumulatedWeight);
        }
        accumulatedWeight.add(cand.getWeight());
      }
    }

    List accumulatedAuthors = new ArrayList();
    for (Map.Entry<RefName, HintAccumulator> entry : (Set<Map.Entry<RefName, HintAccumulator>>) authorWeights.entrySet()) {
      RefName branch = entry.getKey();
      HintAccumulator collectedBranches = entry.getValue();
      HintWeight accumulatedWeight = collectedBranches.getTotal();

      if (accumulatedWeight.getValue() > 0) {
        BranchCandidate cand = BranchCandidate.of(branch, accumulatedWeight);
        accumulatedAuthors.add(cand);
      }
    }

    Collections.sort(accumulatedAuthors);

    return accumulatedAuthors;
  }

  /**
   * Compares depth, entries, nodes, shelf probability by identity, and reachable refs; branch
   * candidates are not part of equality.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CommitGraphPath path = (CommitGraphPath) o;

    if (depth != path.depth) return false;
    if (!entries.equals(path.entries)) return false;
    if (!nodes.equals(path.nodes)) return false;
    if (shelfProbability != path.shelfProbability) return false;
    if (!reachableRefs.equals(path.reachableRefs)) return false;

    return true;
  }

  public int hashCode() {
    int result = depth;
    result = 31 * result + nodes.hashCode();
    result = 31 * result + reachableRefs.hashCode();
    result = 31 * result + entries.hashCode();
    result = 31 * result + shelfProbability.hashCode();
    return result;
  }

  /**
   * Tests for an empty path first because getFirstNode and getLastNode fail on one.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CommitGraphPath[");
    sb.append(" from ");
    if (nodes.isEmpty()) {
      sb.append("<unavailable>");
    } else {
      sb.append(getFirstNode());
    }
    sb.append('@').append(depth).append(' ');
    sb.append(" to ");
    if (nodes.isEmpty()) {
      sb.append("<unavailable>");
    } else {
      sb.append(getLastNode());
    }
    sb.append(" reachable refs {");
    for (Iterator itr = reachableRefs.iterator(); itr.hasNext();) {
      RefName ref = (RefName) itr.next();
      sb.append(ref.getName());
      if (itr.hasNext()) {
        sb.append(", ");
      }
    }
    sb.append("} branch candidates {");
    for (int i = 0; i < branchCandidates.size(); i++) {
      BranchCandidate branchCandidate = (BranchCandidate) branchCandidates.get(i);
      sb.append(branchCandidate);
      if (i != branchCandidates.size() - 1) {
        sb.append(", ");
      }
    }
    sb.append("}");
    sb.append(" shelf probability=").append(shelfProbability);
    sb.append(']');
    return sb.toString();
  }
}
