/*
 * Links a command's CommandSpec to parsing and task creation: parse turns an Invocation into
 * Arguments, and createTask builds the Task that carries them out.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public interface Tool {

	@NotNull
	CommandSpec getSpec();

	boolean isStandalone(@Nullable String anOptionName);

	@NotNull
	Arguments parse(@NotNull Invocation invocation) throws TranslatorException;

	@NotNull
	Task createTask(@NotNull ExecutionContext environment, @NotNull Arguments arguments) throws TranslatorException;
}
