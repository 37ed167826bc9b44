package com.tools.vcs.bridge.core.match.attributes;

import java.util.List;

import org.eclipse.jgit.attributes.AttributesRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rules of one directory's .gitattributes file, linked to the rules of the directories above
 * it.
 */
public class AttributesNode {
    @NotNull
    private final AttributesFile rules;
    @NotNull
    private final String basePath;
    @Nullable
    private final AttributesNode parent;

    /**
     * basePath is the directory the rules apply to, relative to the working tree ("" for its top).
     */
    public AttributesNode(@NotNull AttributesFile rules, @NotNull String basePath, @Nullable AttributesNode parent) {
        this.rules = rules;
        this.basePath = basePath;
        this.parent = parent;
    }

    /**
     * Gives visitor the attributes of every rule matching path (relative to the working tree),
     * highest precedence first: later lines before earlier ones, this node before its parents.
     * Returns false when the visitor stopped the visit.
     */
    public boolean collect(@NotNull String path, @NotNull AttributeVisitor visitor) {
        String relativePath = basePath.length() == 0 ? path : path.startsWith(basePath + "/") ? path.substring(basePath.length() + 1) : null;
        if (relativePath != null) {
            List<AttributesRule> fileRules = rules.getRules();
            for (int i = fileRules.size() - 1; i >= 0; i--) {
                AttributesRule rule = fileRules.get(i);
                if (!rule.isMatch(relativePath, false)) {
                    continue;
                }
                List<org.eclipse.jgit.attributes.Attribute> attributes = rule.getAttributes();
                for (int j = attributes.size() - 1; j >= 0; j--) {
                    if (!visitor.accept(toAttribute(attributes.get(j)))) {
                        return false;
                    }
                }
            }
        }
        return parent == null || parent.collect(path, visitor);
    }

    @NotNull
    private static Attribute toAttribute(@NotNull org.eclipse.jgit.attributes.Attribute attribute) {
        String key = attribute.getKey();
        // "!name" leaves the attribute unspecified.
        if (key.startsWith("!")) {
            return new Attribute(key.substring(1), null);
        }
        switch (attribute.getState()) {
            case SET:
                return new Attribute(key, AttributeValue.SET);
            case UNSET:
                return new Attribute(key, AttributeValue.UNSET);
            default:
                return new Attribute(key, AttributeValue.parse(attribute.getValue()));
        }
    }
}
