package com.vcs.core.api.git;

import com.bridge.core.lib.model.GitRef;
import com.vcs.core.api.errors.InvalidRefException;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;

/**
 * Reads a full ref name, as Git hooks pass it, and checks that it is one.
 */
public final class RefParser {

    @NotNull
    private final GitRef ref;

    private RefParser(@NotNull GitRef ref) {
        this.ref = ref;
    }

    /**
     * Accepts HEAD and names under refs/ that Git allows; anything else is refused.
     */
    @NotNull
    public static RefParser parse(@NotNull String text) throws InvalidRefException {
        String name = text.trim();
        if (!Constants.HEAD.equals(name) && (!name.startsWith(Constants.R_REFS) || !Repository.isValidRefName(name))) {
            throw new InvalidRefException("Invalid reference name: '" + text + "'");
        }
        return new RefParser(GitRef.create(name));
    }

    @NotNull
    public GitRef getRef() {
        return ref;
    }
}
