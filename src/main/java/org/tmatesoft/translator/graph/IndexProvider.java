package org.tmatesoft.translator.graph;

import com.bridge.core.lib.translation.TranslationContext;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a set of refs of a repository as an index of SVN branches by commit.
 */
public interface IndexProvider {

    @NotNull
    RefIndex buildIndex(@NotNull TranslationContext context);
}
