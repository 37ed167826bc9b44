/*
 * A post-receive hook that takes its ref deltas from the constructor instead of parsing them. The
 * constructor copies the given collection into its own list, and parseRefDeltas returns that list.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.HookArgs;
import org.tmatesoft.translator.hook.PostReceiveHook;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.process.ProcessContext;

public class SgExtendedPostReceiveHook extends PostReceiveHook {

    @NotNull
    private final List<RefUpdate2> refDeltas;

    public SgExtendedPostReceiveHook(@NotNull ProcessContext process,
                                     @NotNull HookArgs context,
                                     @NotNull Collection<RefUpdate2> refDeltas) {
        super(process, context);

        // The copy keeps later changes to the caller's collection from affecting the deltas; the
        // list returned by parseRefDeltas is this same internal list.
        this.refDeltas = new ArrayList<RefUpdate2>(refDeltas);
    }

    @NotNull
    @Override
    protected List<RefUpdate2> parseRefDeltas() {
        return refDeltas;
    }

}
