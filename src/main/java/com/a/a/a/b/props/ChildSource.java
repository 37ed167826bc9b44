/*
 * Lookup from a PropertyRules to a list of children; ListSource combines it with the parent
 * lookup.
 */
package com.a.a.a.b.props;

import java.util.List;

public interface ChildSource {
    List getChildren(PropertyRules pr2);
}
