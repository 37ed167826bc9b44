package com.translation.engine.core.model;

/**
 * How log messages and author names are passed to SVN: as they are, or with characters SVN cannot
 * store in a property value dropped.
 */
public enum CharsetMode {
    DEFAULT,
    STRICT;

    /**
     * The text as SVN receives it; null stays null.
     */
    public String apply(String text) {
        if (text == null || this == DEFAULT) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\t' || c >= ' ') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
