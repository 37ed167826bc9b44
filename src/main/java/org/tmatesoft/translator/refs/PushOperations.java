package org.tmatesoft.translator.refs;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync2.ProgressTracker;

/**
 * Where a push reports its progress: how many of its commits are in SVN so far.
 */
public class PushOperations {

    @NotNull
    private final ProgressTracker tracker;

    public PushOperations(@NotNull ProgressTracker tracker) {
        this.tracker = tracker;
    }

    @NotNull
    public ProgressTracker getTracker() {
        return tracker;
    }

    public void reportProgress(long done, long total) {
        tracker.onProgress(done, total);
    }
}
