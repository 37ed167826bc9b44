package org.tmatesoft.translator.config;

/**
 * What a sync does when both the Git and the SVN side changed since the last sync.
 */
public enum PushPolicy {
    /**
     * Refuses the sync.
     */
    FAIL_HARD,
    /**
     * Refuses it in the GIT_SAFE fail-safe mode; otherwise recovers.
     */
    CHECK_FAIL_SAFE_MODE,
    /**
     * Fetches from SVN first, then pushes the Git changes.
     */
    RECOVER
}
