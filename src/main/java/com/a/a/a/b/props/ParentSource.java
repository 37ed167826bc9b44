/*
 * Lookup from a PropertyRules to a list of parents; ListSource combines it with the child lookup.
 */
package com.a.a.a.b.props;

import java.util.List;

public interface ParentSource {
    List getParents(PropertyRules pr2);
}
