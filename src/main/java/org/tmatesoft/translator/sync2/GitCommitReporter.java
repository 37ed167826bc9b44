/*
 * Writes one info log record for each commit that a commit walk hands over. It resolves the node
 * to a Git commit, then logs the commit id, push status, author and date, the parent ids, the
 * per-path tree change against the first parent with A/D/M markers, and the full message. The
 * RevWalk parses commits and the TreeWalk compares trees. Both come from the caller and are reused
 * on every call, so the tree walk is reset for each commit.
 */
package org.tmatesoft.translator.sync2;

import lombok.SneakyThrows;
import java.io.IOException;
import java.util.Date;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.translator.graph.CommitHandler;
import org.tmatesoft.translator.graph.NodeVisitor;
import org.tmatesoft.translator.log.AppLogger;
import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.SkipRecord;

@SuppressWarnings("UnusedDeclaration")
class GitCommitReporter implements CommitHandler {

  private final TreeWalk treeWalk;
  private final RevWalk revWalk;

  GitCommitReporter(TreeWalk treeWalk, RevWalk revWalk) {
    this.treeWalk = treeWalk;
    this.revWalk = revWalk;
  }

  @Override
  @SneakyThrows
  public void reportCommit(SkipRecord node, @Nullable NodeVisitor visitor) {
    // A null node produces no output, and no exception is raised.
    if (node == null){
      return;
    }
    final RevCommit commit;
    try {
      commit = revWalk.parseCommit(node.toObjectId());
    } catch (IOException e) {
      throw new CoreException("Failed to log Git repository state after dcommit failure", e);
    }

    if ( commit == null ){
      return;
    }

    // Only the first parent is diffed. For a root commit baseCommit stays null, treeIdOf returns
    // null, and the changed-paths section is left out.
    RevCommit baseCommit = null;
    if ( commit.getParentCount() != 0 ){
      baseCommit = commit.getParent(0);
    }

    String author = "(not available)";
    String date = "(not available)";
    // The author identity is preferred and the committer is the fallback. If neither is present,
    // both author and date keep the "(not available)" text.
    PersonIdent ident = commit.getAuthorIdent();
    if ( ident == null ){
      ident = commit.getCommitterIdent();
    }

    if ( ident != null ){
      author = ident.toExternalString();
      final Date when = ident.getWhen();
      if ( when != null ){
        date = SVNDate.formatHumanDate(when, null);
      }
    }

    final String message = commit.getFullMessage();
    // A null visitor is logged as "not pushed"; otherwise its toString text is used.
    final String visitorData = visitor == null ? "not pushed" : visitor.toString();

    final StringBuilder builder = new StringBuilder();
    builder.append("\n");
    builder.append(commit.getId().name() + " | " + visitorData + " | " + author + " | " + date);
    builder.append("\n");

    builder.append("parents: ");
    final RevCommit[] parents = commit.getParents();
    // Parent ids are joined by " | " with no trailing separator, so two parents give "a | b" and a
    // root commit leaves the line empty after "parents: ".
    for(int i=0; i<parents.length; ++i){
      final RevCommit parentCommit = parents[i];
      builder.append(parentCommit.getId().name());
      if ( i != parents.length - 1 ){
        builder.append(" | ");
      }
    }
    try {
      final ObjectId fromTreeId = treeIdOf(baseCommit);
      final ObjectId toTreeId = treeIdOf(commit);

      builder.append("\n");
      // A missing tree id is printed as the text "null".
      builder.append("tree: from ").append(fromTreeId == null ? null : fromTreeId.name()).append(" to ").append(toTreeId == null ? null : toTreeId.name());
      builder.append("\n");

      if ( fromTreeId != null  && toTreeId != null){
        builder.append("Changed paths:\n");
        // The shared walk is reset to exactly two trees, so index 0 is the old tree and index 1 is
        // the new tree. ANY_DIFF keeps only paths whose entries differ between them.
        treeWalk.reset(fromTreeId, toTreeId);
        treeWalk.setFilter(TreeFilter.ANY_DIFF);
        while(treeWalk.next()){
          final String pathString = treeWalk.getPathString();
          // The zero object id marks a path that is absent from that tree. It is mapped to null so
          // that the branches below read "old missing" as added, "new missing" as deleted, and
          // "both present" as modified.
          final ObjectId oldId = ObjectId.zeroId().equals(treeWalk.getObjectId(0)) ? null : treeWalk.getObjectId(0);
          final ObjectId newId = ObjectId.zeroId().equals(treeWalk.getObjectId(1)) ? null : treeWalk.getObjectId(1);

          builder.append("   ");
          if ( oldId == null && newId != null ){
            builder.append("A ");
          }else if ( oldId != null && newId == null ){
            builder.append("D ");
          }else if ( oldId != null && newId != null ){
            builder.append("M ");
          }else {
            builder.append("WTF? ");
          }
          builder.append(pathString).append(" ").append(oldId == null ? null : oldId.name()).append(" => ").append(newId == null ? null : newId.name());
          builder.append("\n");
        }
      }
    } catch (IOException e) {
      throw new CoreException("Failed to report git state after dcommit failure", e);
    }

    builder.append("\n" + message + "\n");
    AppLogger.getLogger().info(builder.toString());
  }

  @Nullable
  private ObjectId treeIdOf(@Nullable RevCommit commit) throws IOException {
    if ( commit == null ){
      return null;
    }
    // Parents from getParent may not be parsed yet, so the commit is parsed through the walk
    // before its tree is read.
    final RevCommit parsedCommit = revWalk.parseCommit(commit);
    final RevTree tree = parsedCommit.getTree();
    if ( tree == null ){
      return null;
    }else{
      // A plain ObjectId copy is returned instead of the RevTree object owned by the walk.
      return tree.getId().copy();
    }
  }
}
