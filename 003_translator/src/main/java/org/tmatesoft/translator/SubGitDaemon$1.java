package org.tmatesoft.translator;

/**
 * Declares no fields or methods and carries no behaviour.
 */
class SubGitDaemon$1 {
}
