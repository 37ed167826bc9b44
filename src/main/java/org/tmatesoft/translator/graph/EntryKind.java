package org.tmatesoft.translator.graph;

/**
 * Kinds of branch hints: who made the commits, when, and which refs the history leads to.
 */
public enum EntryKind {
    AUTHOR,
    TIME,
    NATURAL_HISTORY
}
