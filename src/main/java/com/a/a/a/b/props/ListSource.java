/*
 * Combines the child and parent lookups in one type. EMPTY returns an immutable empty list for
 * both, whatever PropertyRules it is given.
 */
package com.a.a.a.b.props;

import java.util.Collections;
import java.util.List;

public interface ListSource extends ChildSource, ParentSource {
    ListSource EMPTY = new ListSource() {
        public List getChildren(PropertyRules pr2) {
            return Collections.emptyList();
        }

        public List getParents(PropertyRules pr2) {
            return Collections.emptyList();
        }
    };
}
