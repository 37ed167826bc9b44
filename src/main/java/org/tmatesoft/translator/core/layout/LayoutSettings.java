package org.tmatesoft.translator.core.layout;

/**
 * Thresholds of layout generation.
 */
public class LayoutSettings {

    /**
     * A wildcard pattern whose branches are all gone at the latest revision is still kept when it
     * maps at least this many of them.
     */
    public static final LayoutSettings DEFAULT = new LayoutSettings(5);

    private final int branchThreshold;

    public LayoutSettings(int branchThreshold) {
        this.branchThreshold = branchThreshold;
    }

    public int getBranchThreshold() {
        return branchThreshold;
    }
}
