// Stands in for the SVN library's class SVNPropertyValue.
package org.tmatesoft.svn.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A property value, either text or binary.
 */
public final class SVNPropertyValue {

    private final String string;
    private final byte[] bytes;

    private SVNPropertyValue(String string, byte[] bytes) {
        this.string = string;
        this.bytes = bytes;
    }

    /** Returns null for a null value. */
    public static SVNPropertyValue create(String value) {
        return value == null ? null : new SVNPropertyValue(value, null);
    }

    /** Returns null for a null value. */
    public static SVNPropertyValue create(byte[] value) {
        return value == null ? null : new SVNPropertyValue(null, value.clone());
    }

    public boolean isString() {
        return string != null;
    }

    /** The text of a text value, or null for a binary one. */
    public String getString() {
        return string;
    }

    /** The bytes of the value; text is encoded as UTF-8. */
    public byte[] getBytes() {
        return string != null ? string.getBytes(StandardCharsets.UTF_8) : bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNPropertyValue && Arrays.equals(getBytes(), ((SVNPropertyValue) o).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }

    @Override
    public String toString() {
        return string != null ? string : new String(bytes, StandardCharsets.UTF_8);
    }
}
