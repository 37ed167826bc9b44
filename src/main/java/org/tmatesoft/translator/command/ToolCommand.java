/*
 * Prints the version, locates the repository from the path argument and reads its launch
 * configuration to get the daemon's location. It then builds a DaemonClient for that daemon and
 * the repository directory. Depending on the async flag, it either schedules the work or pushes
 * synchronously while a listener prints each translation as it is reported.
 */
package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.EmptySyncListener;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Command "push", the counterpart of fetch: asks the repository's daemon to translate pending Git commits into
 * Subversion revisions (DaemonClient.push) and prints each as "commit => rN". With --async it only schedules
 * that translation (DaemonClient.pushAndReset). Takes the arguments of fetch.
 */
public class ToolCommand extends ProcessCommand {

    /**
     * The only option is async; runCallback pairs this spec with FetchArguments, so the fetch
     * arguments class parses push's command line and is what the constructor receives.
     */
    static final CommandSpec DESCRIPTOR = new CommandSpecBuilder()
            .setName("push")
            .addOption(Option.ASYNC)
            .build();

    @NotNull
    public static ReflectiveCommandDescriptor runCallback() {
        return ReflectiveCommandDescriptor.create(DESCRIPTOR, FetchArguments.class, ToolCommand.class);
    }

    public ToolCommand(@NotNull TranslatorContext context, @NotNull FetchArguments arguments) {
        super(context, arguments);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        getConsole().printVersion();
        getConsole().printNewLine();

        final BaseTranslator translator = RepositoryLocator.find(((FetchArguments) getArguments()).getFile());
        final LaunchConfiguration settings = translator.openRepository(getPlatform()).loadRepositoryInfo();
        // The cast requires the context's environment to implement CancellationCheck; otherwise it
        // fails with ClassCastException before anything is sent to the daemon.
        final DaemonClient client = new DaemonClient(settings.getLocation(), translator.getDirectory(), getPlatform(),
                (CancellationCheck) getEnvironment(), "push command");

        // In scheduled mode the method returns right after pushAndReset, so no commit lines are
        // printed and "Done." ends the same line as the scheduling message.
        if (((FetchArguments) getArguments()).isScheduled()) {
            getConsole().print2("Scheduling pending commits translation... ");
            client.pushAndReset();
            getConsole().println2("Done.");
            return;
        }

        getConsole().print2("Translating Git commits to Subversion revisions... ");
        // the line break after the progress message comes before the first reported commit only
        final boolean[] translated = { false };
        client.push(new EmptySyncListener() {
            @Override
            public void onTranslation(@NotNull CommitTranslation result) {
                if (!translated[0]) {
                    getConsole().printNewLine();
                    translated[0] = true;
                }
                getConsole().printIndented("%s => r%s", result.getCommit(), result.getRevision());
            }
        });
        getConsole().println2("Done.");
    }

    @Override
    public boolean isNotFinal() {
        return false;
    }
}
