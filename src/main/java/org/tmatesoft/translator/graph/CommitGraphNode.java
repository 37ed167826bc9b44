/*
 * Wraps a parsed commit as a graph node that feeds its metadata and per-resolver annotations into
 * a NodeState, then cuts the history into paths. addPaths records the CommitInfo and gathers the
 * annotations that resolvers return. build registers the node as a child of each parent. It then
 * either closes the incoming paths here and starts one new path per parent, or appends itself to
 * its single incoming path and passes that path on to its parent. Child counts and incoming paths
 * are filled in by the children's own build calls, so build gives correct results only after every
 * child has been built.
 */
package org.tmatesoft.translator.graph;

import com.shared.git.core.util.ResultUnwrapper;
import com.bridge.core.lib.model.SkipRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.authors.AuthorResolver;
import org.tmatesoft.translator.authors.ContributionRanker;
import org.tmatesoft.translator.authors.RankedResult;

public class CommitGraphNode extends RevCommit {

  @NotNull
  private final NodeState node;
  @NotNull
  private List attributes;  
  /**
   * Created lazily by getChildNodes; it stays null until a child registers or the set is
   * requested, and toString prints that case as "null".
   */
  private Set childNodes;

  public CommitGraphNode(AnyObjectId id) {
    super(id);
    SkipRecord skipRecord = SkipRecord.create(id.copy());
    node = new NodeState(skipRecord);
    
    attributes = new ArrayList();
    
    childNodes = null;
  }

  void addPaths(List authors) {
    CommitInfo info = buildInfo();
    
    node.setInfo(info);
    
    // Only resolvers whose getAnnotation returns non-null contribute, so attributes may be shorter
    // than authors; each path later picks the entry whose kind matches the resolver.
    for (AuthorResolver resolver : (List<AuthorResolver>) authors) {
      Hint nodeAttrs = resolver.getAnnotation(info, getParentCount());
      if (nodeAttrs != null) {
        attributes.add(nodeAttrs);
      }
    }    
  }

  private CommitInfo buildInfo() {
    // The raw commit buffer must still be available, meaning the body was parsed and kept;
    // otherwise this check fails with a message naming the commit.
    ResultUnwrapper.check(getRawBuffer(), "Failed to fetch message, author and date for commit " + getCommitId());            
    
    PersonIdent author = getAuthorIdent();
    PersonIdent committer = getCommitterIdent();
    
    String message = getFullMessage();
    // Seconds since the epoch; CommitInfo widens this to long.
    int commitTime = getCommitTime(); // in seconds
    
    SkipRecord treeRecord = SkipRecord.of(getTree().getId());
    
    CommitInfo info = new CommitInfo(author, committer, message, commitTime, treeRecord);
    return info;
  }  

  public void applyVisitor(NodeVisitor visitor) {
    node.accept(visitor);
  }

  /**
   * Marks a commit that is in SVN without a location of its own.
   */
  void markSkipped() {
    node.markSkipped();
  }

  @NotNull
  Set getChildNodes() {
    if (childNodes == null) {
      childNodes = new LinkedHashSet();
    }
    return childNodes;
  }

  private Set getRefs() {
    return node.getIncomingPaths();
  }

  private List getPaths() {
    return node.getOutgoingPaths();
  }
  
  /**
   * Parents learn of this child before any path is built, and complete runs only after this node
   * has joined every path it belongs to.
   */
  public NodeState build(RefIndex refs, List authors) {
    registerWithParents();
    buildPaths(refs, authors);
    node.complete();
    attributes = Collections.emptyList();
    return node;
  }
  
  private void registerWithParents() {
    for (int p = 0, e = getParentCount(); p < e; p++) {
      CommitGraphNode parent = (CommitGraphNode) getParent(p);
      parent.addChild(this);
    }
  }

  private void addChild(CommitGraphNode child) {
    getChildNodes().add(child);
  }
  
  private void buildPaths(RefIndex refs, List authors) {
    if (requiresNewPath(refs)) {
      assignRefs(authors, refs);
      createPaths(refs, authors);
    } else {
      extendPath(authors);
    }
  }

  /**
   * Example: a commit with one parent and one child that is not finished and carries only a tag is
   * added to its child's path. Give it a branch or shelf, a second child or a second parent, and
   * that path ends here and new paths start.
   */
  private boolean requiresNewPath(RefIndex refs) {
    // not exactly one parent - need new path
    // not exactly one child - need new path
    // finished - need new path
    // referred by a branch or shelf - need new path; tags alone do not
    if (getParentCount() != 1) {
      return true;
    }

    // Children add themselves in their own build, so this count is complete only once every child
    // has been built.
    if (getChildNodes().size() != 1) {
      return true;
    }

    if (isFinished()) {
      return true;
    }

    Set refSet = refs.getRefs(getCommitId());
    for (RefName ref : (Set<RefName>) refSet) {
      if (!ref.isTag()) {
        return true;
      }
    }
    return false;
  }    
    
  /**
   * For each path ending here, adds this node as the merge step and computes the path's own shelf
   * probability and candidates. ContributionRanker then ranks all incoming contexts together, and
   * each ranked path takes over its result before being frozen. Roots and finished nodes also pass
   * through here, so paths ending at them are closed too.
   */
  private void assignRefs(List authors, RefIndex refs) {
    // No child has handed a path to this node, as for a commit without children, so there is
    // nothing to close.
    if (getRefs().isEmpty()) {
      return;
    }
    for (CommitGraphPath path : (Set<CommitGraphPath>) getRefs()) {
      path.initFromMerge(node, attributes, getParentCount(), authors);
      path.initCandidates(authors);
    }
    List ranked = new ContributionRanker(refs).rank(node.getIncomingContexts());
    for (RankedResult result : (List<RankedResult>) ranked) {
      CommitGraphPath path = (CommitGraphPath) result.getData();
      path.inheritFrom(result);
    }
    for (CommitGraphPath path : (Set<CommitGraphPath>) getRefs()) {
      path.makeUnmodifiable();
    }
  }

  private void createPaths(RefIndex refs, List authors) {
    // Finished nodes and roots start no paths, so no path continues past them.
    if (isFinished() || getParentCount() == 0) {
      return;
    }
    for (int p = 0; p < getParentCount(); p++) {
      CommitGraphNode parent = (CommitGraphNode) getParent(p);
      Set refSet = refs.getRefs(getCommitId());
      // The parent index becomes the path depth: 0 for the first parent, 1 for the second.
      CommitGraphPath path = new CommitGraphPath(p);
      path.initFromNode(node, attributes, authors, refSet, getParentCount());
      getPaths().add(path);
      // The new path becomes an incoming path of the parent, which closes or extends it in its own
      // build.
      parent.addPath(path);
    }
  }

  private void addPath(CommitGraphPath path) {
    getRefs().add(path);
  }
  
  private void extendPath(List authors) {
    // Reached only with exactly one child, so the first incoming path is the one that child passed
    // down.
    CommitGraphPath path = (CommitGraphPath) getRefs().iterator().next();
    CommitGraphNode parent = (CommitGraphNode) getParent(0);
    path.initFromChain(node, attributes, authors);
    getPaths().add(path);
    parent.addPath(path);
  }  

  /**
   * True for an unfinished node that is a root or has at least one finished parent, the point
   * where the unfinished part of the graph begins.
   */
  boolean isFirstInGraph() {
    if (isFinished()) {
      return false;
    }
    if (getParentCount() == 0) {
      return true;
    }
    for (int p = 0, e = getParentCount(); p < e; p++) {
      CommitGraphNode parent = (CommitGraphNode) getParent(p);
      if (parent.isFinished()) {
        return true;
      }
    }
    return false;
  }
  
  public SkipRecord getCommitId() {
    return node.getCommitId();
  }

  public boolean isFinished() {
    return node.isFinished();
  }
  
  /**
   * Children are printed by commit id only, so printing does not recurse into their own child
   * sets.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("GsCommitGraphNodeBuilder");
    sb.append("{")
    .append("childNodes={");
    
    if (childNodes == null) {
      sb.append("null");
    } else {
      for (CommitGraphNode child : (Set<CommitGraphNode>) childNodes) {
        sb.append(child.getCommitId()).append(", ");
      }
    }
    sb.append("}, ")
    .append("attributes=").append(attributes);
    sb.append(", node=").append(node);
    sb.append('}');
    return sb.toString();
  }
}
