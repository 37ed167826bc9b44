/*
 * Runs hooks: initialize registers the pre-commit, pre-receive and post-receive hooks and a
 * diagnostics command. The command named on the command line is built, console logging is
 * configured and the resulting task is run. Failures never propagate out of runHook: executeHook
 * catches every Throwable from building or running the task and returns 1, and it returns 0 only
 * when the task completes. main closes the logger and exits with that code.
 */
package org.tmatesoft.translator;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.PostReceiveHook;
import org.tmatesoft.translator.hook.PreCommitHook;
import org.tmatesoft.translator.hook.PreReceiveHook;
import org.tmatesoft.translator.hook.HookDiagnostics;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Application;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.Task;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitHook extends Application {
    private CommandRegistry processFactory;

    public static void main(String[] args) {
        int exitCode;
        try {
            exitCode = new SubGitHook().run(args);
        } finally {
            // The logger is closed even when run throws; exit is reached only when run returns.
            AppLogger.getLogger().close();
        }
        exit(exitCode);
    }

    @Override
    protected void initialize() {
        processFactory = new CommandRegistry();
        processFactory.register(PreCommitHook.factory());
        processFactory.register(PreReceiveHook.factory());
        processFactory.register(PostReceiveHook.factory());
        processFactory.register(HookDiagnostics.createDescriptor());
    }

    protected AbstractCommand applySystemProperties(@NotNull CommandLine commandLine) throws TranslatorException {
        return (AbstractCommand) processFactory.createCommand(commandLine);
    }

    protected int runHook(@NotNull AbstractCommand command) {
        setupHook(command);
        return executeHook(command);
    }

    private void setupHook(@NotNull AbstractCommand command) {
        getPlatform().setInteractive(command.hasConsole());
        configureHookLogging(command);
    }

    private void configureHookLogging(AbstractCommand command) {
        String name = "hook-" + command.getName();
        Level logLevel = Level.ALL;
        // Only a console logger is set up here, with the full level under debug and null
        // otherwise; no file logger is configured.
        AppLogger.configureConsoleLogger(name, command.hasDebug() ? logLevel : null);
    }

    private int executeHook(AbstractCommand command) {
        Task task;

        try {
            task = processFactory.executeCommand(getEnvironment(), command);
        } catch (Throwable e) {
            AppLogger.getLogger().info(e, "Failed to initialize %s hook", command.getName());
            getConsole().printError("Failed to initialize %s hook", command.getName());
            String message = ConsoleReporter.formatErrorChain(e);
            getConsole().printError(message);
            return 1;
        }

        if (task != null) {
            try {
                task.execute();
                return 0;
            } catch (Throwable e) {
                AppLogger.getLogger().info(e, "Failed to execute %s hook command", command.getName());
                return 1;
            }
        }

        // A null task from the registry means an unknown hook command, which also exits with 1.
        getConsole().printError("Unknown hook command: %s", command.getName());

        return 1;
    }

    @Override
    protected int execute(Arguments arguments) {
        return runHook((AbstractCommand) arguments);
    }

    @Override
    protected Arguments parseCommand(CommandLine commandLine) throws TranslatorException {
        return applySystemProperties(commandLine);
    }
}
