/*
 * Immutable value holding a commit's author, committer, full message, commit time in seconds and
 * tree id, with null-safe equality and hashing over all five fields. getPerson returns the author,
 * or the committer when the author is null. getDate turns the stored seconds into a Date.
 */
package org.tmatesoft.translator.graph;

import com.bridge.core.lib.model.SkipRecord;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public class CommitInfo {

  private final PersonIdent author;
  private final PersonIdent committer;
  private final String message;
  /**
   * Seconds, not milliseconds; as a long, the multiplication in getDate is done in long
   * arithmetic.
   */
  private final long commitTime;
  private final SkipRecord tree;

  public CommitInfo(PersonIdent author, PersonIdent committer, String message, long commitTime, SkipRecord tree) {
    this.author = author;
    this.committer = committer;
    this.message = message;
    this.commitTime = commitTime;
    this.tree = tree;
  }

  public PersonIdent getAuthor() {
    return author;
  }

  public PersonIdent getCommitter() {
    return committer;
  }
  
  public PersonIdent getPerson() {
    return author != null ? author : committer;
  }  

  public String getMessage() {
    return message;
  }

  public long getCommitTime() {
    return commitTime;
  }
  
  /**
   * Example: a commit time of 90 seconds gives a Date 90000 milliseconds after the epoch.
   */
  public Date getDate() {
    return new Date(getCommitTime() * 1000);
  }

  public SkipRecord getTree() {
    return tree;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CommitInfo info = (CommitInfo) o;

    if (commitTime != info.commitTime) return false;
    if (author != null ? !author.equals(info.author) : info.author != null) return false;
    if (committer != null ? !committer.equals(info.committer) : info.committer != null) return false;
    if (message != null ? !message.equals(info.message) : info.message != null) return false;
    if (tree != null ? !tree.equals(info.tree) : info.tree != null) return false;

    return true;
  }

  public int hashCode() {
    int result = author != null ? author.hashCode() : 0;
    result = 31 * result + (committer != null ? committer.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    // Folds the 64-bit time into an int by XOR of its high and low halves.
    result = 31 * result + (int) (commitTime ^ (commitTime >>> 32));
    result = 31 * result + (tree != null ? tree.hashCode() : 0);
    return result;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("NodeInfo").append("[");
    sb.append("message='").append(message).append('\'');
    sb.append(", commitTime=").append(commitTime);
    sb.append(", author=").append(author);
    sb.append(", committer=").append(committer);
    sb.append(", tree=").append(tree);
    sb.append(']');
    return sb.toString();
  }
}
