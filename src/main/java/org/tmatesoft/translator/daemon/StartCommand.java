/*
 * Defines the "start" command: the descriptor pairs its spec with StartCommandArguments and this
 * class, detectRepositoryArea resolves the repository from the directory argument, and execute
 * hands getLocation() to runDaemon from the base class.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Starts a daemon for the one repository named on the command line.
 */
public class StartCommand extends AbstractDaemonCommand {
    static final CommandSpec DESCRIPTOR = new CommandSpecBuilder().
            setName("start").
            build();

    @NotNull
    public static Tool createDescriptor() {
        // ReflectiveCommandDescriptor binds the spec to the argument class and this command class,
        // so the Tool can create this command from those arguments.
        Tool descriptor = ReflectiveCommandDescriptor.create(DESCRIPTOR, StartCommandArguments.class, StartCommand.class);
        return descriptor;
    }

    public StartCommand(@NotNull DaemonEnvironment environment,  @NotNull StartCommandArguments arguments) {
        super(environment, arguments);
    }

    @Override
    @NotNull
    protected BaseTranslator detectRepositoryArea() throws TranslatorException {
        // The constructor accepts only StartCommandArguments, which is what this cast relies on.
        StartCommandArguments arguments = (StartCommandArguments) getArguments();
        // A TranslatorException raised while locating the repository is not caught here; it
        // propagates to the caller.
        return RepositoryLocator.find(arguments.getDirectory());
    }

    @Override
    public void execute() {
        AppLogger logger = AppLogger.getLogger();
        logger.info("Running start command.");
        // The daemon runs on the located repository's sync object. This call is the whole command.
        runDaemon(getLocation());
    }
}
