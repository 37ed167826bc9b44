package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;

/**
 * What a fetch or push is asked to keep to: the branch mapping of the location it runs for.
 */
public class SvnRequest {

    @NotNull
    private final RepositoryLayout layout;

    public SvnRequest(@NotNull RepositoryLayout layout) {
        this.layout = layout;
    }

    @NotNull
    public RepositoryLayout getLayout() {
        return layout;
    }

    @Override
    public String toString() {
        return "request for " + layout;
    }
}
