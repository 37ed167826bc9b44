package com.translation.engine.core.model;

/**
 * Whether the end of a revision range belongs to it.
 */
public enum RangeBound {
    /**
     * The end belongs to the range.
     */
    DEFAULT,
    EXCLUSIVE
}
