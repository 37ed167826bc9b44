package com.translation.engine.core.model;

/**
 * How a Git-to-SVN commit treats file contents.
 */
public final class CommitOptions {

    public static final CommitOptions DEFAULT = new CommitOptions(false);

    private final boolean translateEol;

    public CommitOptions(boolean translateEol) {
        this.translateEol = translateEol;
    }

    /**
     * Whether text files are sent with LF line endings.
     */
    public boolean isTranslateEol() {
        return translateEol;
    }
}
