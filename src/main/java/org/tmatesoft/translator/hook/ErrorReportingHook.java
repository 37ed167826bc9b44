/*
 * Base for hooks that turn a non-empty set of collected errors into an ErrorReportException
 * carrying the repository root.
 */
package org.tmatesoft.translator.hook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.ErrorReportException;

public abstract class ErrorReportingHook extends HookBase {

    protected ErrorReportingHook(@NotNull ProcessContext ctx, @NotNull Arguments args) {
        super(ctx, args);
    }

    protected void handleErrorReport(@NotNull ChangeSet errors) throws ErrorReportException {
        // An empty ChangeSet returns normally, so the hook carries on.
        if (!errors.isEmpty())
            throw new ErrorReportException(getRepositoryRoot(), errors);
    }    
}
