/*
 * Drives a command-line program through fixed stages. run builds a CommandLine, calls the
 * subclass's initialize, copies -D definitions into JVM system properties, has the subclass parse
 * the tokens into Arguments, and then executes them. A failure in any stage is caught separately,
 * reported on the console with a heading for that stage and the error chain, and turned into
 * status 1. Otherwise the status from execute is returned. Subclasses supply initialize,
 * parseCommand and execute, and may override isStandalone to hide option values in the log.
 */
package org.tmatesoft.translator.process;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.crypto.CryptoSupport;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TsSecurityProvider;

public abstract class Application {

    static {
        // Runs once when the class loads, so the security provider and crypto support are set up
        // before any subclass is constructed or run.
        TsSecurityProvider.init();
        CryptoSupport.initialize();
    }

    /**
     * Created per instance and shared by getPlatform and getConsole, which both delegate to it.
     */
    private final ProcessContext environment;

	protected Application() {
		environment = new ProcessContext();
	}

	@NotNull
	public ProcessContext getEnvironment() {
		return environment;
	}

	@NotNull
	public PlatformEnvironment getPlatform() {
		return environment.getPlatform();
	}

	@NotNull
	public ConsoleReporter getConsole() {
		return environment.getConsole();
	}

	protected static void exit(int code) {
        System.exit(code);
    }

	@NotNull
	@SneakyThrows
	protected Arguments parseArguments(@NotNull String[] arguments) {
		CommandLine line = new CommandLine(arguments);
		logCommand(line);

		Arguments parsed = parseCommand(line);
		if (parsed == null) {
			throw createUsageError(line);
		}

		return (Arguments) com.shared.git.core.util.ResultUnwrapper.check(parsed);
	}

	protected void logCommand(@NotNull CommandLine line) {
		AppLogger.getLogger().info("Command name: %s", line.getCommand());

		for (Iterator iterator = line.getArguments().iterator(); iterator.hasNext(); ) {
			String token = (String) iterator.next();
			AppLogger.getLogger().info("Command argument: %s", token);
			// When isStandalone says a token takes a value, the next token is consumed and logged
			// only as a placeholder, which keeps option values out of the log. With the default
			// isStandalone nothing is hidden, and the system properties below are logged with
			// their values.
			if (!isStandalone(token) && iterator.hasNext()) {
				iterator.next();
				AppLogger.getLogger().info("Command argument: <value hidden>");
			}
		}
		for (Map.Entry property : line.getProperties().entrySet()) {
			String key = (String) property.getKey();
			Object value = property.getValue();
			AppLogger.getLogger().info("Command system property: %s%s=%s", CommandLine.DEFINE_PREFIX,
					key, value);
		}

	}

	/**
	 * Returned for every token by default; subclasses return false for options whose following
	 * token is a value that logCommand should hide.
	 */
	protected boolean isStandalone(String argument) {
		return true;
	}

	@NotNull
	protected final CommandException createUsageError(@NotNull CommandLine line) {
		// The message depends on whether a first token was taken as a command name. With one, that
		// command is reported as unknown; without one (empty input or a leading option), the whole
		// line is reported through its toString.
		if (line.getCommand() != null) {
			return createUnknownCommandError(line.getCommand());
        } else
            return createInvalidArgumentsError(line);
	}

	@NotNull
    protected final CommandException createUnknownCommandError(String commandName) {
        return CommandException.create("Unknown command '%s'", commandName);
    }

	@NotNull
	protected final CommandException createInvalidArgumentsError(@NotNull CommandLine arguments) {
		return CommandException.create("Invalid arguments: '%s'", arguments);
	}

	protected int runSafely(@NotNull String[] arguments) {
		try {
			// Catches whatever escapes run, logs it instead of printing it, and maps it to status
			// 1.
			return run(arguments);
		} catch (Throwable error) {
			AppLogger.getLogger().info(error);
			return 1;
		}
	}

    public int run(String ... arguments) {
		CommandLine commandLine;

		try {
			commandLine = new CommandLine(arguments);
			initialize();
		} catch (Throwable error) {
			reportInitFailure(error);
			return 1;
		}

		int status;
		// Applied after initialize but before parseArguments, so parsing and execution see the -D
		// values as system properties while initialize does not; existing properties with the same
		// key are overwritten.
		applySystemProperties(commandLine);

		Arguments commandArguments;
		try {
			commandArguments = parseArguments(arguments);
		} catch (Throwable error) {
			reportParseFailure(error, commandLine);
			return 1;
		}

		try {
			status = execute(commandArguments);
		} catch (Throwable error) {
			reportCommandFailure(error, commandArguments);
			return 1;
		}

        return status;
    }

	protected abstract void initialize();

	protected void reportInitFailure(@NotNull Throwable error) {
		getConsole().printError("Initialization failed.");

		String report = ConsoleReporter.formatErrorChain(error);
		getConsole().printError(report);
	}

	@Nullable
    protected abstract Arguments parseCommand(@NotNull CommandLine commandLine) throws TranslatorException;

	protected void reportParseFailure(@NotNull Throwable error, @NotNull CommandLine commandLine) {
		getConsole().printError("Failed to parse command line.");

		String report = ConsoleReporter.formatErrorChain(error);
		getConsole().printError(report);
	}

	protected abstract int execute(@NotNull Arguments commandArguments) throws TranslatorException;

	protected void reportCommandFailure(@NotNull Throwable error, @NotNull Arguments arguments) {
		getConsole().printError("Command failed.");

		String report = ConsoleReporter.formatErrorChain(error);
		getConsole().printError(report);
	}

	private static void applySystemProperties(@NotNull CommandLine arguments) {
		Properties properties = arguments.getProperties();
		for (Map.Entry property : properties.entrySet()) {
			String key = (String) property.getKey();
			String value = (String) property.getValue();
			System.setProperty(key, value);
		}
	}
}
