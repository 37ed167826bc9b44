/*
 * Parses the push daemon command's arguments: option names are resolved against
 * PushCommand.pushSpec, exactly one positional argument is required and is returned as the
 * repository directory, and the ASYNC option selects background mode.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;

public class PushArguments extends AbstractCommand {

	public PushArguments(@NotNull Invocation invocation) throws TranslatorException {
		super(invocation);
	}

	@Override
	@NotNull
	protected Option createOption(@NotNull String name, boolean isLongForm) {
    	return findOptionIn(name, isLongForm, PushCommand.pushSpec.getOptions());
	}

	@Override
	protected void configure() throws TranslatorException {
		// Rejecting zero or several positional arguments guarantees that getRepositoryDir always
		// finds an element at index 0.
		if (getPositionalArgs().size() != 1) {
			throw TranslatorException.create("Invalid arguments for fetch daemon command %s.", getArguments());
		}
	}

	public boolean isBackground() {
		return hasOption(Option.ASYNC);
	}
 	
	@NotNull
	public File getRepositoryDir() {
		return (File) getPositionalFiles().get(0);
	}
	
}
