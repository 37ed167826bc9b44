/*
 * Implements the daemon command named "shutdown". When it runs, it asks the running daemon to shut
 * down for the SHUTDOWN_COMMAND reason. A refused request becomes a message exception that is
 * reported back to the caller. createDescriptor wires the spec, the argument class and this
 * command class together through reflection.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Task;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.util.TranslatorMessageException;

public class ShutdownCommand extends Task {

    public static final String SHUTDOWN_NAME = "shutdown";
    public static final CommandSpec SHUTDOWN_DESCRIPTOR = new CommandSpecBuilder().setName(SHUTDOWN_NAME).build();

    @NotNull
    public static Tool createDescriptor() {
        Tool descriptor = ReflectiveCommandDescriptor.create(SHUTDOWN_DESCRIPTOR, ShutdownCommandDescriptor.class, ShutdownCommand.class);
        return descriptor;
    }

    public ShutdownCommand(@NotNull DaemonEnvironment environment, @NotNull ShutdownCommandDescriptor descriptor) {
        super(environment, descriptor);
    }

    @Override
    public void execute() throws TranslatorMessageException {
        // The cast relies on the environment given to the constructor, whose parameter only
        // accepts a DaemonEnvironment.
        Daemon ctx = ((DaemonEnvironment) getEnvironment()).getDaemonContext();
        // A false result means the daemon did not accept the request, so the failure is surfaced
        // instead of being ignored.
        boolean requested = ctx.requestShutdown(true, ShutdownReason.SHUTDOWN_COMMAND);
        if (!requested) {
            throw new TranslatorMessageException("Failed to shutdown daemon process.");
        }
    }
}
