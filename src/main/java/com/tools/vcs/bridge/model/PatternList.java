package com.tools.vcs.bridge.model;

import com.tools.vcs.bridge.core.match.attributes.GlobMatcher;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of glob patterns, such as the names of properties that are not to be set.
 */
public class PatternList {
    private final List<GlobMatcher> matchers = new ArrayList<GlobMatcher>();

    public PatternList(@NotNull String... patterns) {
        for (String pattern : patterns) {
            matchers.add(new GlobMatcher(pattern));
        }
    }

    /**
     * True when any pattern matches the whole name.
     */
    public boolean matches(@NotNull String name) {
        for (GlobMatcher matcher : matchers) {
            if (matcher.matches(name)) {
                return true;
            }
        }
        return false;
    }
}
