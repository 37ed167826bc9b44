/*
 * Kinds of refs; in CommitGraphNode a branch or shelf at a commit ends a path there, but a tag
 * does not.
 */
package org.tmatesoft.translator.graph;

public enum RefType {
  BRANCH,
  TAG,
  SHELF;
}
