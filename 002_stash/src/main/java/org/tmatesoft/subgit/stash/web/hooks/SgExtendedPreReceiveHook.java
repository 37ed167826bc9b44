package org.tmatesoft.subgit.stash.web.hooks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.b.E;
import org.tmatesoft.translator.e.b;
import org.tmatesoft.translator.e.h;
import org.tmatesoft.translator.e.i;
import org.tmatesoft.translator.h.d;
import org.tmatesoft.translator.process.t;

/**
 * Pre-receive hook that uses the ref deltas given at construction instead of parsing them.
 */
public class SgExtendedPreReceiveHook extends h {

    @NotNull
    private final List<i> refDeltas;

    public SgExtendedPreReceiveHook(@NotNull t process,
                                    @NotNull b context,
                                    @NotNull Collection<i> refDeltas) {
        super(process, context);
        this.refDeltas = new ArrayList<i>(refDeltas);
    }

    @NotNull
    @Override
    protected List<i> parseRefDeltas() {
        return refDeltas;
    }

    @Override
    protected void configureHookProcess(File baseDir, E console) {
        // Logging goes to the "pre-receive-hook" file logger at Level.ALL. baseDir is not used.
        d.configureFileLogger("pre-receive-hook",
                console.e(), Level.ALL, true, true);
    }
}
