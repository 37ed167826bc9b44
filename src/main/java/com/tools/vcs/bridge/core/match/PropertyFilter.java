package com.tools.vcs.bridge.core.match;

import com.tools.vcs.bridge.model.PatternList;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which property names are left out when properties are set.
 */
public class PropertyFilter {

    /**
     * True when one of ignorePatterns matches the property name.
     */
    public static boolean isIgnored(@NotNull String propertyName, @NotNull PatternList ignorePatterns) {
        return ignorePatterns.matches(propertyName);
    }
}
