package com.tools.vcs.bridge.core.match.attributes;

import org.eclipse.jgit.errors.InvalidPatternException;
import org.eclipse.jgit.fnmatch.FileNameMatcher;
import org.jetbrains.annotations.NotNull;

/**
 * Matches names against a shell glob ({@code *}, {@code ?}, {@code [...]}).
 */
public class GlobMatcher {
    @NotNull
    private final FileNameMatcher matcher;

    /**
     * Fails with IllegalArgumentException when the pattern is not a valid glob.
     */
    public GlobMatcher(@NotNull String pattern) {
        try {
            matcher = new FileNameMatcher(pattern, null);
        } catch (InvalidPatternException e) {
            throw new IllegalArgumentException("Invalid pattern '" + pattern + "': " + e.getMessage(), e);
        }
    }

    /**
     * True when the whole name matches the pattern.
     */
    public boolean matches(@NotNull String name) {
        FileNameMatcher nameMatcher = new FileNameMatcher(matcher);
        nameMatcher.append(name);
        return nameMatcher.isMatch();
    }
}
