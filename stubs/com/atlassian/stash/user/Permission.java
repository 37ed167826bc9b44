// Stand-in for the host API's Permission: a permission; each one here implies the ones before it.
package com.atlassian.stash.user;

public enum Permission {
    REPO_ADMIN, PROJECT_ADMIN, ADMIN, SYS_ADMIN;

    /** True when holding this permission grants the other one. */
    public boolean implies(Permission other) {
        return ordinal() >= other.ordinal();
    }
}
