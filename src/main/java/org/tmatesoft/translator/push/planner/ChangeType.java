package org.tmatesoft.translator.push.planner;

/**
 * What a command does to its SVN branch.
 */
public enum ChangeType {
    CREATION,
    MODIFICATION,
    DELETION,
    REPLACEMENT
}
