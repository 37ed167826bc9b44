/*
 * Collects the parts of a CommandLine step by step and passes them to CommandLine's
 * package-private constructor. build hands over its own list and Properties without copying, so
 * later calls on the builder also change lines that were already built.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandLineBuilder {

	@Nullable
    private String command;
    private List arguments;
    private String input;
    private Properties properties;

    public CommandLineBuilder() {
		this.command = null;
        this.arguments = new ArrayList();
        // Empty by default, so a built CommandLine returns "" from getInput instead of reading
        // standard input.
        this.input = "";
        this.properties = new Properties();
    }

	@Nullable
    public String getCommand() {
        return command;
    }

	public void setCommand(@Nullable String command) {
        this.command = command;
    }

	/**
	 * Options are appended by their flag name. An option that takes a value must go through
	 * addOptionWithValue, which appends the flag and the value as two separate tokens.
	 */
	public void addOption(@NotNull Option option) {
        com.shared.git.core.util.ResultUnwrapper.check(!option.isValueRequired());
        arguments.add(option.getFlagName());
    }

	public void addOptionWithValue(@NotNull Option option, @NotNull String value) {
        com.shared.git.core.util.ResultUnwrapper.check(option.isValueRequired());
        arguments.add(option.getFlagName());
        arguments.add(value);
    }

	public void addArgument(@NotNull String argument) {
        arguments.add(argument);
    }

	@NotNull
	public String getInput() {
        return input;
    }

	public void setInput(@NotNull String input) {
        this.input = input;
    }

	public void setProperty(@NotNull String key, @Nullable String value) {
		// A null value removes the key, because Properties cannot hold null values.
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	@NotNull
	public CommandLine build() {
        return new CommandLine(command, arguments, input, properties);
    }
}
