package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the progress of a translation: skipped commits, the revision range done so far and
 * each translated revision. NONE ignores them all.
 */
public interface ProgressTracker {

    ProgressTracker NONE = new ProgressTracker() {
        public void onSkip(@NotNull SkipEvent event) {
        }

        public void onProgress(long current, long total) {
        }

        public void onEvent(@NotNull RepositoryEvent event) {
        }
    };

    /** The tracker used when the caller has none: NONE. */
    ProgressTracker DEFAULT = NONE;

    void onSkip(@NotNull SkipEvent event);

    void onProgress(long current, long total);

    void onEvent(@NotNull RepositoryEvent event);
}
