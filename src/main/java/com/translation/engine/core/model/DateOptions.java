package com.translation.engine.core.model;

/**
 * Whether the SVN revision keeps the Git commit's date (svn:date) or the time of the commit.
 */
public enum DateOptions {
    DEFAULT,
    COMMIT_TIME;

    public boolean keepsGitDate() {
        return this == DEFAULT;
    }
}
