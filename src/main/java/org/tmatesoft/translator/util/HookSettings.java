package org.tmatesoft.translator.util;

import org.jetbrains.annotations.NotNull;

/**
 * What the hooks installed for a translation in progress tell the pusher, and whether they let
 * the push through.
 */
public class HookSettings {

    @NotNull
    private final String message;
    private final boolean initialMode;

    public HookSettings(@NotNull String message, boolean initialMode) {
        this.message = message;
        this.initialMode = initialMode;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    /** True when pushes are accepted while the initial translation runs. */
    public boolean getInitialMode() {
        return initialMode;
    }
}
