package org.tmatesoft.subgit.stash.mirror.tasks;

/**
 * Empty class that declares no members.
 */
class SgSyncTask$1 {}
