package org.tmatesoft.translator.process;

import org.jetbrains.annotations.Nullable;

/**
 * The parsed arguments of one command; the name selects the command that runs them.
 */
public interface Arguments {

    /**
     * @return the command name, or null for the command that runs when none is given
     */
    @Nullable
    String getName();
}
