/*
 * The context that commands run in: it wraps a ProcessContext and a help-command factory.
 * Platform, console, setUp and tearDown calls go to the process, and help lookups go to the
 * factory with this context passed along. It also serves as the cancellation check, based on the
 * process's cancel hook thread.
 */
package org.tmatesoft.translator.command;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.ExecutionContext;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class TranslatorContext implements CancellationCheck, ExecutionContext {

    private final ProcessContext process;
    private final HelpCommandFactory environment;

    public TranslatorContext(@NotNull ProcessContext process, @NotNull HelpCommandFactory environment) {
        this.process = process;
        this.environment = environment;
    }

    @NotNull
    public PlatformEnvironment getPlatform() {
        return process.getPlatform();
    }

    @NotNull
    public ConsoleReporter getConsole() {
        return process.getConsole();
    }

    @NotNull
    public ProcessContext getProcess() {
        return process;
    }

    /**
     * May return null when the factory knows no help command for the name; ProcessCommand then
     * does nothing.
     */
    @Nullable
    public HelpCommand findCommand(@Nullable String name) {
        return environment.createCommandFor(this, name);
    }

    /**
     * Throws CancelledException once the cancel hook thread has started running, since WaitThread
     * marks itself finished on start; with no hook, this never throws. Lombok's SneakyThrows lets
     * checked exceptions from the body escape without a throws clause.
     */
    @SneakyThrows
    public void checkCancelled() {
        WaitThread cancelHook = getProcess().getCancelHook();
        if (cancelHook != null && cancelHook.isFinished()) {
            throw new CancelledException("Operation cancelled.");
        }
    }

    public void setUp() {
        process.setUp();
    }

    public void tearDown() {
        process.tearDown();
    }

}
