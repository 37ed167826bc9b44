/*
 * Read-only view of an invocation: an optional command name, the argument tokens and the input
 * text; CommandLine implements it.
 */
package org.tmatesoft.translator.process;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Invocation {

    public @Nullable String getCommand();

	@NotNull
    public List getArguments();

    public @NotNull String getInput();
}
