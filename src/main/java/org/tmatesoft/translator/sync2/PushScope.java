package org.tmatesoft.translator.sync2;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What one push sends to SVN: the pushed commits (null for all), whether all refs take part, and
 * whether the push asks for pedantic branch detection.
 */
public class PushScope {

    @Nullable
    private final List commits;
    private final boolean allRefs;
    private final boolean pedantic;

    public PushScope(@Nullable List commits, boolean allRefs, boolean pedantic) {
        this.commits = commits;
        this.allRefs = allRefs;
        this.pedantic = pedantic;
    }

    @Nullable
    public List getCommits() {
        return commits;
    }

    public boolean isAllRefs() {
        return allRefs;
    }

    public boolean isPedantic() {
        return pedantic;
    }
}
