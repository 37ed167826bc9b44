package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the wire tree: either a list of child nodes or a string value.
 */
public class SExpression {

    @Nullable
    private final String value;
    @Nullable
    private final List<SExpression> children;

    /**
     * Creates an empty list node.
     */
    public SExpression() {
        this.value = null;
        this.children = new ArrayList<SExpression>();
    }

    /**
     * Creates a string node.
     */
    public SExpression(@NotNull String value) {
        this.value = value;
        this.children = null;
    }

    /**
     * @return the string value, or null for a list node
     */
    @Nullable
    public String getValue() {
        return value;
    }

    /**
     * @return the live child list, or null for a string node
     */
    @Nullable
    public List<SExpression> getChildren() {
        return children;
    }

    /**
     * @return the child at the index, or null when this is not a list or has no such child
     */
    @Nullable
    public SExpression getChild(int index) {
        if (children == null || index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    /**
     * Writes the node in the wire form that SExpressionParser reads back.
     */
    public void write(@NotNull Appendable out) throws IOException {
        if (children == null) {
            SExpressionParser.writeString(value, out);
            return;
        }
        SExpressionParser.writeOpen(out);
        for (SExpression child : children) {
            child.write(out);
        }
        SExpressionParser.writeClose(out);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            write(builder);
        } catch (IOException e) {
            // a StringBuilder does not throw
        }
        return builder.toString();
    }
}
