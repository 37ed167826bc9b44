package org.tmatesoft.subgit.stash.mirror.scheduler;

/**
 * Has no members and no behaviour.
 */
class SgTaskStatus$1 {
}
