/*
 * Runs the fetch command. It prints the version, finds the translator for the path in
 * FetchArguments, loads its launch configuration and opens a DaemonClient on that location. It
 * then either asks the daemon to fetch in the background or fetches in place, printing each
 * revision-to-commit translation as it arrives. runCallback pairs the definition with the argument
 * class and this class so the process framework can build both reflectively.
 */
package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.sync.EmptySyncListener;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchCommand2 extends ProcessCommand {

    /**
     * Declares the name "fetch" and the single ASYNC option, which FetchArguments uses for option
     * lookup.
     */
    public static final CommandSpec definition = new CommandSpecBuilder()
        .setName("fetch")
        .addOption(Option.ASYNC)
        .build();

    public static Tool runCallback() {
        return ReflectiveCommandDescriptor.create(definition, FetchArguments.class, FetchCommand2.class);
    }

    public FetchCommand2(@NotNull TranslatorContext context, @NotNull FetchArguments arguments) {
        super(context, arguments);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        getConsole().printVersion();
        getConsole().printNewLine();


        // The one positional path chosen by FetchArguments decides which repository the translator
        // works on.
        final BaseTranslator translator = RepositoryLocator.find(((FetchArguments) getArguments()).getFile());

        final LaunchConfiguration settings = translator.openRepository(getPlatform()).loadRepositoryInfo();

        // The environment is cast to CancellationCheck so the client can be stopped, and the text
        // labels this client as the fetch command.
        final DaemonClient client = new DaemonClient(settings.getLocation(), translator.getDirectory(), getPlatform(),
            (CancellationCheck) getEnvironment(), "fetch command");

        // With ASYNC the daemon only gets the fetchAndReset request; no listener is attached, so
        // no per-revision lines are printed.
        if (((FetchArguments) getArguments()).isScheduled()) {
            getConsole().print2("Scheduling pending revisions translation... ");

            client.fetchAndReset();

            getConsole().println2("Done.");

            return;
        }

        getConsole().print2("Translating Subversion revisions to Git commits... ");

        // A one-element array gives the anonymous listener a flag it can change, since it may only
        // capture final locals.
        final boolean[] translated = { false };

        client.fetch(new EmptySyncListener() {
            @Override
            public void onTranslation(@NotNull final CommitTranslation result) {
                // The line break is printed just once, before the first translation, so the
                // progress message and the indented list of revisions stay apart.
                if (!translated[0]) {
                    getConsole().printNewLine();
                    translated[0] = true;
                }

                getConsole().printIndented("r%s => %s", result.getRevision(), result.getCommit());
            }
        });

        getConsole().println2("Done.");
    }

    /**
     * Returns false, so this command is reported as final.
     */
    @Override
    public boolean isNotFinal() {
        return false;
    }
}
