package org.tmatesoft.subgit.stash.mirror.scheduler;

/**
 * Has no members and no behaviour.
 */
class SgTaskSchedulerSnapshot$1 {
}
