package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

/**
 * Comparison helpers that accept null.
 */
public class CompareUtils {

    /**
     * True when both are null or the first equals the second.
     */
    public static boolean areEqual(@Nullable Object first, @Nullable Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
