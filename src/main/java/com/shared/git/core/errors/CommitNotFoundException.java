package com.shared.git.core.errors;

import org.jetbrains.annotations.NotNull;

/**
 * No Git commit fits what the push planner looks for.
 */
public class CommitNotFoundException extends IllegalStateException {

    public CommitNotFoundException(@NotNull String message) {
        super(message);
    }
}
