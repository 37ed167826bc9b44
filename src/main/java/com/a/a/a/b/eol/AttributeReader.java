/*
 * Keeps the value of the first text attribute and the first eol attribute it is shown; later
 * attributes with either name are ignored. A name that never appears leaves its value null.
 */
package com.a.a.a.b.eol;

import com.tools.vcs.bridge.core.match.attributes.Attribute;
import com.tools.vcs.bridge.core.match.attributes.AttributeValue;
import com.tools.vcs.bridge.core.match.attributes.AttributeVisitor;

/**
 * 记录首次出现的text和eol属性值
 */
public class AttributeReader implements AttributeVisitor {
    private static final String TEXT_ATTR = "text";
    private static final String EOL_ATTR = "eol";

    private AttributeValue textMode = null;
    private AttributeValue eolMode = null;
    /**
     * The flags, not a null check on the value, record that a name was met, so a first occurrence
     * whose value is null still blocks later ones.
     */
    private boolean textSeen = false;
    private boolean eolSeen = false;

    /**
     * Returns true for every attribute, whether or not it was kept.
     */
    public boolean accept(Attribute attr) {
        String key = attr.getName();

        if (!textSeen && TEXT_ATTR.equals(key)) {
            textSeen = true;
            textMode = attr.getValue();
        } else if (!eolSeen && EOL_ATTR.equals(key)) {
            eolSeen = true;
            eolMode = attr.getValue();
        }
        return true;
    }

    public AttributeValue getTextMode() {
        return textMode;
    }


    public AttributeValue getEolMode() {
        return eolMode;
    }
}
