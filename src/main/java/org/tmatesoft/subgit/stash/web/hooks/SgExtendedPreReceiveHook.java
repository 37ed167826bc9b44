/*
 * Supplies a pre-receive hook run with ref updates the caller already holds. The constructor
 * copies them into a list that parseRefDeltas returns, so the hook never reads deltas itself. Its
 * log output goes to a file logger in the launch configuration's work directory.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.hook.HookArgs;
import org.tmatesoft.translator.hook.PreReceiveHook;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.ProcessContext;

/**
 * Pre-receive hook that uses the ref deltas given at construction instead of parsing them.
 */
public class SgExtendedPreReceiveHook extends PreReceiveHook {

    @NotNull
    private final List<RefUpdate2> refDeltas;

    public SgExtendedPreReceiveHook(@NotNull ProcessContext process,
                                    @NotNull HookArgs context,
                                    @NotNull Collection<RefUpdate2> refDeltas) {
        super(process, context);
        // Copying keeps later changes to the caller's collection out of this hook.
        this.refDeltas = new ArrayList<RefUpdate2>(refDeltas);
    }

    @NotNull
    @Override
    protected List<RefUpdate2> parseRefDeltas() {
        // The same list instance is returned on each call, so edits made through it persist.
        return refDeltas;
    }

    @Override
    protected void configureHookProcess(File baseDir, LaunchConfiguration console) {
        // Logging goes to the "pre-receive-hook" file logger at Level.ALL. baseDir is not used.
        AppLogger.configureFileLogger("pre-receive-hook",
                console.getWorkDirectory(), Level.ALL, true, true);
    }
}
