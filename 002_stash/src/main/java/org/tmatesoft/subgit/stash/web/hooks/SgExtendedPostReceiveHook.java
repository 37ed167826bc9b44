package org.tmatesoft.subgit.stash.web.hooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.e.b;
import org.tmatesoft.translator.e.e;
import org.tmatesoft.translator.e.i;
import org.tmatesoft.translator.process.t;

/**
 * Post-receive hook that uses the ref deltas given at construction instead of parsing them.
 */
public class SgExtendedPostReceiveHook extends e {

    @NotNull
    private final List<i> refDeltas;

    public SgExtendedPostReceiveHook(@NotNull t process,
                                     @NotNull b context,
                                     @NotNull Collection<i> refDeltas) {
        super(process, context);

        // The deltas are copied, so later changes to the caller's collection do not affect this
        // hook.
        this.refDeltas = new ArrayList<i>(refDeltas);
    }

    @NotNull
    @Override
    protected List<i> parseRefDeltas() {
        return refDeltas;
    }

}
