// Stands in for the SVN library's class SVNProperties.
package org.tmatesoft.svn.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named property values, in insertion order.
 */
public class SVNProperties {

    private final Map<String, SVNPropertyValue> values = new LinkedHashMap<String, SVNPropertyValue>();

    public void put(String name, String value) {
        put(name, SVNPropertyValue.create(value));
    }

    /** A null value removes the property. */
    public void put(String name, SVNPropertyValue value) {
        // Null removes the name here; SVNKit stores it with a null value.
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public SVNPropertyValue getSVNPropertyValue(String name) {
        return values.get(name);
    }

    public String getStringValue(String name) {
        SVNPropertyValue value = values.get(name);
        // Binary values decode as UTF-8 here; SVNKit gives null.
        return value == null ? null : value.toString();
    }

    public boolean containsName(String name) {
        return values.containsKey(name);
    }

    public Set<String> nameSet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Map<String, SVNPropertyValue> asMap() {
        return Collections.unmodifiableMap(values);
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
