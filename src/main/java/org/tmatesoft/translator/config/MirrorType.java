package org.tmatesoft.translator.config;

/**
 * How a mirror is kept: from a Subversion repository on this machine, or from a remote one
 * reached with credentials.
 */
public enum MirrorType {
    LOCAL_MIRROR(false),
    REMOTE_MIRROR(false);

    private final boolean oneWay;

    MirrorType(boolean oneWay) {
        this.oneWay = oneWay;
    }

    /**
     * @return true when changes are translated in one direction only
     */
    public boolean isOneWay() {
        return oneWay;
    }
}
