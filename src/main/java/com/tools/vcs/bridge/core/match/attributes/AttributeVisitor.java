package com.tools.vcs.bridge.core.match.attributes;

/**
 * Receives the attributes that apply to a path, the rule with the highest precedence first.
 */
public interface AttributeVisitor {
    /**
     * Returns false to stop the visit.
     */
    boolean accept(Attribute attribute);
}
