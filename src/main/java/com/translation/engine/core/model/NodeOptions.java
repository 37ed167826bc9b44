package com.translation.engine.core.model;

/**
 * Which Git file modes become SVN properties: executable files get svn:executable and symbolic
 * links svn:special.
 */
public final class NodeOptions {

    public static final NodeOptions DEFAULT = new NodeOptions(true, true);

    private final boolean executable;
    private final boolean special;

    public NodeOptions(boolean executable, boolean special) {
        this.executable = executable;
        this.special = special;
    }

    public boolean isExecutable() {
        return executable;
    }

    public boolean isSpecial() {
        return special;
    }
}
