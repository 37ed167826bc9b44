package org.tmatesoft.subgit.stash.mirror;

/**
 * Stage of a mirror scope as shown on the mirror pages: the global and project scopes have one
 * stage each, a repository goes from INITIAL through CONFIGURED to INSTALLED (or PAUSED).
 */
public enum SgMirrorStage {
    /** The add-on has no valid licence; no mirror work is done. */
    NO_LICENSE,
    /** Global settings scope. */
    GLOBAL,
    /** Project settings scope. */
    PROJECT,
    /** The repository no longer exists. */
    MISSING,
    /** No mirror set up for the repository yet. */
    INITIAL,
    /** Mirror configured but nothing fetched from SVN yet. */
    CONFIGURED,
    /** Mirror installed and synchronized. */
    INSTALLED,
    /** Mirror installed, synchronization paused. */
    PAUSED,
    /** Mirror set up by an earlier version of the add-on. */
    LEGACY,
    /** Mirror set up outside the add-on, with SVN repository on this machine. */
    EXTERNAL_LOCAL,
    /** Mirror set up outside the add-on, with a remote SVN repository. */
    EXTERNAL_REMOTE,
    /** Repository state that matches no other stage. */
    UNKNOWN
}
