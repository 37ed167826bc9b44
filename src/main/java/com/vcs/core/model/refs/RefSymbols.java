package com.vcs.core.model.refs;

import com.bridge.core.lib.model.GitRef;

import org.eclipse.jgit.lib.Constants;

/**
 * Well-known Git refs of a mirror.
 */
public final class RefSymbols {

    /**
     * The Git branch a default layout binds to the SVN trunk.
     */
    public static final GitRef TRUNK = GitRef.create(Constants.R_HEADS + Constants.MASTER);

    private RefSymbols() {
    }
}
