package com.tools.vcs.bridge.core.match.attributes;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the nodes of one tree of .gitattributes files, linking each node to the node of the
 * nearest directory above it that this factory created before.
 */
public class AttributesNodeFactory {
    private final Map<String, AttributesNode> nodes = new HashMap<String, AttributesNode>();

    /**
     * path is the directory holding the rules ("" for the top of the working tree). A later node for
     * the same directory replaces the earlier one for nodes created afterwards.
     */
    @NotNull
    public AttributesNode create(@NotNull String path, @NotNull AttributesFile rules) {
        AttributesNode node = new AttributesNode(rules, path, findParent(path));
        nodes.put(path, node);
        return node;
    }

    @Nullable
    private AttributesNode findParent(@NotNull String path) {
        while (path.length() > 0) {
            int slash = path.lastIndexOf('/');
            path = slash < 0 ? "" : path.substring(0, slash);
            AttributesNode node = nodes.get(path);
            if (node != null) {
                return node;
            }
        }
        return null;
    }
}
