package org.tmatesoft.translator.graph;

/**
 * What a progress report of the translation is about: a translated commit, or one skipped.
 */
public enum ChangeKind {
    DEFAULT,
    SKIPPED
}
