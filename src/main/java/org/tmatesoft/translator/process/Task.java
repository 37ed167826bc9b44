/*
 * Base class for a unit of work that execute runs against an ExecutionContext and parsed
 * Arguments. The undoer is a FileOperation that starts as a new FileOperationStack, and undo runs
 * it through runAll. setUndoer replaces it, and undo then runs the replacement.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.command.file.FileOperationStack;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class Task {

	private final ExecutionContext environment;
	private final Arguments arguments;
	protected FileOperation undoer;

	protected Task(@NotNull ExecutionContext environment, @NotNull Arguments arguments) {
		this.environment = environment;
		this.arguments = arguments;
		this.undoer = new FileOperationStack();
	}

	@NotNull
	public ExecutionContext getEnvironment() {
		return environment;
	}

	@NotNull
	public Arguments getArguments() {
		return arguments;
	}

	@NotNull
	public PlatformEnvironment getPlatform() {
		return getEnvironment().getPlatform();
	}

	@NotNull
	public ConsoleReporter getConsole() {
		return getEnvironment().getConsole();
	}

	public abstract void execute() throws TranslatorException;

	@NotNull
	public FileOperation getUndoer() {
		return undoer;
	}

	public void setUndoer(FileOperation undoer) {
		this.undoer = undoer;
	}

	/**
	 * Runs whatever the current undoer holds; it neither calls execute nor checks whether execute
	 * ran.
	 */
	public void undo() throws TranslatorException {
		getUndoer().runAll();
	}
}
