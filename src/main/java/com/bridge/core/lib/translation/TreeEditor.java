/*
 * Adapts a translation's CancellationHandler to the SVN library's cancel callback: each
 * checkCancelled call asks the handler, and a CoreException from it becomes an SVNCancelException
 * with code CANCELLED and the same message, which the SVN session treats as cancellation.
 */
package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;

/**
 * Lets an SVN session ask a translation's cancellation handler whether to stop.
 */
public class TreeEditor implements ISVNCanceller {

    @NotNull
    private final CancellationHandler handler;

    public TreeEditor(@NotNull CancellationHandler handler) {
        this.handler = handler;
    }

    public void checkCancelled() throws SVNCancelException {
        try {
            handler.checkCancelled();
        } catch (CoreException e) {
            throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e.getMessage()));
        }
    }
}
