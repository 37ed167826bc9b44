/*
 * Names a ref by its GitRef and its kind, with equality on both, so a branch and a tag with the
 * same name are distinct RefName values. The predicates test only the kind, and getShortName
 * shortens the ref's path through PathUtil.
 */
package org.tmatesoft.translator.graph;

import com.shared.git.core.util.PathUtil;
import com.bridge.core.lib.model.GitRef;

import org.jetbrains.annotations.NotNull;

public class RefName {
  
  @NotNull
  private final GitRef name;
  @NotNull
  private final RefType type;

  public static RefName of(@NotNull GitRef name, @NotNull RefType type) {
    return new RefName(name, type);
  }

  private RefName(@NotNull GitRef name, @NotNull RefType type) {
    this.name = name;
    this.type = type;
  }

  @NotNull
  public GitRef getName() {
    return name;
  }

  @NotNull
  public String getShortName() {
    return PathUtil.shorten(name.getPath());
  }

  public boolean isBranch() {
    return type == RefType.BRANCH;
  }

  public boolean isTag() {
    return type == RefType.TAG;
  }

  public boolean isShelf() {
    return type == RefType.SHELF;
  }

  /**
   * True for a ref whose name was made up by the mirror rather than chosen by a user: a shelf.
   */
  public boolean isGeneric() {
    return isShelf();
  }
  
  @NotNull
  public RefType getType() {
    return type;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RefName r = (RefName)o;

    if (!name.equals(r.name)) return false;
    if (type != r.type) return false;

    return true;
  }

  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + type.hashCode();
    return result;
  }

  /**
   * Prints the lower-case kind and the quoted name inside angle brackets, such as <tag 'name'>,
   * using the GitRef's own string form; describe gives the same text without brackets.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("<").append(type.toString().toLowerCase()).append(" '").append(name).append('\'').append('>');
    return sb.toString();
  }

  public String describe() {
    return type.toString().toLowerCase() + " '" + name + "'";
  }
}
