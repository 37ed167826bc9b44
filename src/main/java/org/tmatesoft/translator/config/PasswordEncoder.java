package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a header text into comment lines for the passwords and authors files: every line gets
 * a "# " prefix, so readers of those files skip it.
 */
public class PasswordEncoder {

    private static final String COMMENT_PREFIX = "# ";

    /** Null or empty text gives an empty string. Line breaks are kept as "\n". */
    @NotNull
    public static String encode(@Nullable String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        String[] lines = text.split("\r?\n", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(COMMENT_PREFIX).append(lines[i]);
        }
        return result.toString();
    }

    private PasswordEncoder() {
    }
}
