/*
 * Defines the "start-shared-daemon" command. It resolves no single repository area and instead
 * passes the directory argument to DaemonEnvironment.startSharedDaemon.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync2.BaseTranslator;

/**
 * Starts a daemon that serves a directory rather than a single repository.
 */
public class StartSharedDaemonCommand extends AbstractDaemonCommand {

    public static final String NAME = "start-shared-daemon";
    public static final CommandSpec DESCRIPTOR = new CommandSpecBuilder().
            setName(NAME).
            build();

    @NotNull
    public static Tool createDescriptor() {
        // Same reflective pairing as the other daemon commands, here with
        // StartSharedDaemonArguments.
        Tool descriptor = ReflectiveCommandDescriptor.create(DESCRIPTOR, StartSharedDaemonArguments.class, StartSharedDaemonCommand.class);
        return descriptor;
    }

    public StartSharedDaemonCommand(@NotNull DaemonEnvironment environment, @NotNull StartSharedDaemonArguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected BaseTranslator detectRepositoryArea() {
        // A shared daemon has no single repository, so null is returned and nothing is thrown; any
        // code using this result must handle null.
        return null;
    }

    @Override
    public void execute() {
        StartSharedDaemonArguments arguments = (StartSharedDaemonArguments) getArguments();
        File directory = arguments.getDirectory();

        // The constructor requires a DaemonEnvironment, so this cast matches what was passed in.
        DaemonEnvironment daemonEnv = (DaemonEnvironment) getEnvironment();
        // All the work is delegated to the environment, passing the directory argument as given.
        daemonEnv.startSharedDaemon(directory);
    }
}
