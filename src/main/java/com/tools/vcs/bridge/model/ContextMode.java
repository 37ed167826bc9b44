package com.tools.vcs.bridge.model;

/**
 * How a repository context is opened.
 */
public enum ContextMode {
    /**
     * The repository found at or above the context's directory, opened when first needed.
     */
    DEFAULT
}
