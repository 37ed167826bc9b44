/*
 * Immutable holder of three scheduler settings: a maximum runner count, an initial delay and an
 * initial interval.
 */
package org.tmatesoft.subgit.stash.mirror.util;

public class SgSchedulerOptions {

    private final int maxRunnersCount;
    private final int initialDelay;
    private final int initialInterval;

    /**
     * Stores the values as given; zero or negative numbers are not rejected here.
     */
    public SgSchedulerOptions(int maxRunnersCount, int initialDelay, int initialInterval) {
        this.maxRunnersCount = maxRunnersCount;
        this.initialDelay = initialDelay;
        this.initialInterval = initialInterval;
    }

    public int getMaxRunnersCount() {
        return maxRunnersCount;
    }

    public int getInitialDelay() {
        return this.initialDelay;
    }

    public int getInitialInterval() {
        return this.initialInterval;
    }
}
