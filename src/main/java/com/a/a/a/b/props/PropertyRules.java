package com.a.a.a.b.props;

import com.tools.vcs.bridge.core.RepositoryContext;
import com.tools.vcs.bridge.core.match.attributes.GlobMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * List of property rules
 *
 */
public class PropertyRules implements PropertyProvider {

  // list of all rules
  private final List rules = new ArrayList();

  /**
   * Rules are applied to a copy of base.asMap(). With no rules, the result is whatever
   * base.asMap() returns, not a fresh map.
   */
  @NotNull
  public Map getProperties(@NotNull RepositoryContext ctx, @NotNull String filename, @NotNull SVNProperties base) {
    if (rules.size() == 0) {
      return base.asMap();
    }

    // merge the default properties with the existing properties
    Map ret = new HashMap();
    ret.putAll(base.asMap());

    // Rules run in the order they were added, so when several rules match one filename and set the
    // same property, the last one wins. A null rule value is stored as a null entry; it does not
    // remove the property.
    for (Iterator it = rules.iterator(); it.hasNext();) {
      PropertyRule rule = (PropertyRule) it.next();
      if (rule.getMatcher().matches(filename)) {
        // if the rule matches, override the default property
        ret.put(rule.getPropertyName(), rule.getPropertyValue());
      }
    }

    return ret;
  }

  @NotNull
  public List getRules() {
    // This is the live list, so changing it changes which rules getProperties applies.
    return rules;
  }

  public void addRule(@NotNull GlobMatcher matcher, @NotNull String property, @Nullable SVNPropertyValue value) {
    rules.add(new PropertyRule(matcher, property, value));
  }

  // rule set without any rules
  public static final PropertyRules DEFAULT = new PropertyRules();

  // rule set that sets svn:eol-style to native for every file
  public static final PropertyRules EOL_STYLE_DEFAULTS = new PropertyRules();

  static {
    // apply default eol-style: native rule
    EOL_STYLE_DEFAULTS.addRule(new GlobMatcher("*"), "svn:eol-style", SVNPropertyValue.create("native"));
  }
}
