/*
 * Wraps one immutable boolean, with a shared instance that holds true.
 */
package org.tmatesoft.translator.sync2;

public class Toggle {
  public static final Toggle TRUE = new Toggle(true);

  private final boolean value;

  public Toggle(boolean value) {
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }
}
