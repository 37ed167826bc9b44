package org.tmatesoft.translator.graph;

/**
 * One piece of evidence that a resolver reads from a commit, such as its author or its time.
 */
public interface Hint {

    /**
     * The kind of resolver this hint belongs to.
     */
    EntryKind getKind();
}
