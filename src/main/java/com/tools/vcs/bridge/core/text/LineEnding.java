package com.tools.vcs.bridge.core.text;

import com.tools.vcs.bridge.core.match.attributes.AttributeValue;

import org.jetbrains.annotations.Nullable;

/**
 * The line endings a text file can be converted to.
 */
public enum LineEnding {
    LF,
    CRLF;

    /**
     * Reads an eol value ("lf", "crlf" or "native", the latter giving this platform's line
     * ending). Returns null for null and for any other value.
     */
    @Nullable
    public static LineEnding fromAttributeValue(@Nullable AttributeValue value) {
        String name = value == null ? null : value.getValue();
        if ("lf".equalsIgnoreCase(name)) {
            return LF;
        } else if ("crlf".equalsIgnoreCase(name)) {
            return CRLF;
        } else if ("native".equalsIgnoreCase(name)) {
            return "\r\n".equals(System.lineSeparator()) ? CRLF : LF;
        }
        return null;
    }
}
