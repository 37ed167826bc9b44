/*
 * Reads commit metadata into CommitInfo through a JGit RevWalk on the context's repository.
 * getInfo prefers the info cached on a CommitRef and reads only on a miss, while findNodeData and
 * readInfo always parse the commit. Each read releases the walk and clears the field, so every
 * read works with a fresh walk.
 */
package org.tmatesoft.translator.graph;

import org.tmatesoft.translator.util.TranslatorException;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.model.SkipRecord;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

public class CommitInfoReader implements ChangeSource {

  private final TranslationContext repo;
  private RevWalk walk;

  public CommitInfoReader(TranslationContext repo) {
    this.repo = repo;
    walk = null;
  }

  /**
   * A RevWalk is created on demand and released after each read.
   */
  private RevWalk getWalk() {
    if (walk == null) {
      walk = new RevWalk(repo.getRepository());
    }
    return walk;
  }

  @NotNull
  public CommitInfo getInfo(CommitRef commit) { 
    CommitInfo info = commit.getCachedInfo();
    if (info == null) {
      info = readInfo(commit.getCommitId());
    }
    return info;
  }

  @NotNull
  public CommitInfo findNodeData(SkipRecord commitId) {
    // Unlike getInfo, this never consults a cached value.
    return readInfo(commitId);
  }

  @NotNull
  @SneakyThrows
  public CommitInfo readInfo(SkipRecord commitId) {
    // The local variable shadows the field; the finally block releases this walk and clears the
    // field even when parsing fails.
    RevWalk walk = getWalk();
    try {
      RevCommit revision = walk.parseCommit(commitId.toObjectId());
      PersonIdent author = revision.getAuthorIdent();
      PersonIdent committer = revision.getCommitterIdent();
      String message = revision.getFullMessage();
      int commitTimeInSeconds = revision.getCommitTime();
      SkipRecord treeRecord = SkipRecord.of(revision.getTree().getId());

      CommitInfo info = new CommitInfo(author, committer, message, commitTimeInSeconds, treeRecord);
      return info;
    } catch (IOException e) {
      throw TranslatorException.wrap(e);
    } finally {
      walk.release();
      this.walk = null;
    }
  }
}
