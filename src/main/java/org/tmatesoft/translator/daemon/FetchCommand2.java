/*
 * Runs the daemon's fetch command. The static spec names the command and declares the async
 * option, and `describe` binds it to `FetchArguments` and this class for reflective creation. The
 * repository area is found from the path argument. `execute` then opens a connection for that
 * location and either cancels it when async was requested, or registers a listener that forwards
 * sync messages back through the daemon environment.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocation;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchCommand2 extends AbstractDaemonCommand {

    /**
     * This spec is shared with `FetchArguments.createOption`, so the options accepted at parse
     * time are exactly the ones declared here.
     */
    static final CommandSpec fetchDescriptor = new CommandSpecBuilder()
            .setName("fetch")
            .addOption(Option.ASYNC)
            .build();

    @NotNull
    public static Tool describe() {
        return ReflectiveCommandDescriptor.create(fetchDescriptor, FetchArguments.class, FetchCommand2.class);
    }

    public FetchCommand2(@NotNull DaemonEnvironment environment, @NotNull FetchArguments arguments) {
        super(environment, arguments);
    }

    @NotNull
    @Override
    protected BaseTranslator detectRepositoryArea() throws TranslatorException {
        return RepositoryLocator.find(((FetchArguments) getArguments()).getRepositoryPath());
    }

    @Override
    public void execute() throws TranslatorException {
        AppLogger.getLogger().info("Running fetch command.");

        RepositoryLocation location = getLocation();
        // In async mode no listener is attached and nothing is sent back to the caller. Otherwise
        // every sync message reaches `DaemonEnvironment.sendMessage` through `MessageForwarder2`.
        if (((FetchArguments) getArguments()).isQuiet()) {
            createConnectionFor(location).cancel();
        } else {
            DelegatingSyncListener listener = new DelegatingSyncListener(new MessageForwarder2((DaemonEnvironment) getEnvironment()));
            createConnectionFor(location).onTranslationStarted(listener);
        }
    }

}
