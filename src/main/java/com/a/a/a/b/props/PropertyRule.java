/*
 * Immutable pairing of a glob matcher with one property name and value. PropertyRules gives that
 * value to every file name the matcher accepts.
 */
package com.a.a.a.b.props;

import com.tools.vcs.bridge.core.match.attributes.GlobMatcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A property calculation rule
 *
 */
public class PropertyRule {
  private final GlobMatcher matcher;
  private final String propertyName;
  private final SVNPropertyValue propertyValue;

  /**
   * A null value is stored as is, and PropertyRules then puts null into the result map for
   * matching files.
   */
  public PropertyRule(@NotNull GlobMatcher matcher, @NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) {
    this.matcher = matcher;
    this.propertyName = propertyName;
    this.propertyValue = propertyValue;
  }

  @NotNull
  public GlobMatcher getMatcher() {
    return matcher;
  }

  @NotNull
  public String getPropertyName() {
    return propertyName;
  }

  @Nullable
  public SVNPropertyValue getPropertyValue() {
    return propertyValue;
  }
}
