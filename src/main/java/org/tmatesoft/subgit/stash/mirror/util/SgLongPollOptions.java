/*
 * Immutable pair of a polling interval and an enabled flag, both fixed at construction with no
 * range checks.
 */
package org.tmatesoft.subgit.stash.mirror.util;

public class SgLongPollOptions {

    private final int interval;
    private final boolean enabled;

    public SgLongPollOptions(int interval, boolean enabled) {
        this.interval = interval;
        this.enabled = enabled;
    }

    public int getInterval() {
        return this.interval;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
