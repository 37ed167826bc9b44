package com.bridge.core.lib.translation;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a path of the SVN repository (starting with '/') concerns a project.
 */
public interface PathMatcher {

    boolean matches(@NotNull String path);
}
