package org.tmatesoft.translator.graph;

/**
 * State one resolver gathers while a path of the commit graph is walked.
 */
public interface HintState {

    /**
     * The kind of resolver that owns this state.
     */
    EntryKind getKind();
}
