package org.tmatesoft.translator.refs;

import com.shared.lib.core.errors.CoreException;

import org.jetbrains.annotations.NotNull;

/**
 * The pushed commits cannot be laid out on the SVN branches: no plan sends the next commit, or a
 * step made no progress.
 */
public class GraphException extends CoreException {

    public GraphException(@NotNull String message) {
        super(message);
    }
}
