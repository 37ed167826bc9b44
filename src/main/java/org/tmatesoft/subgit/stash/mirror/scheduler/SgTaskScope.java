package org.tmatesoft.subgit.stash.mirror.scheduler;

/**
 * Base class for scheduler scopes. Scopes are
 * arranged in a tree structure and
 * utilized by {@link SgTaskScheduler} to
 * trigger various task state updates.
 *
 * @see SgTaskScheduler
*/
public abstract class SgTaskScope {

    /** tells if scope includes some other scope */
    public abstract boolean includes(SgTaskScope scope);

    /** returns parent of this scope */
    public abstract SgTaskScope parent();

}
