/*
 * Defines the "daemon" command with its start, stop and list subcommands, and runs it. doExecute
 * builds a subcommand object from the parsed arguments, gives it a DaemonHome for the path
 * argument, and only then calls execute, because every subcommand reads that home. For a
 * background subcommand (here only start), the directory and a default config are created if they
 * are missing. The other subcommands need a directory that is already configured, and they fail
 * otherwise.
 */
package org.tmatesoft.translator.daemon2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.command.ProcessCommand;
import org.tmatesoft.translator.command.TranslatorContext;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonCommand extends ProcessCommand {

    // Subcommands
    public static final Option START = Option.create("start", null, false, true, true);
    public static final Option STOP = Option.create("stop", null, false, true, true);
    public static final Option LIST = Option.create("list", null, false, true, true);


    /**
     * DaemonCommandArgs.getCommands returns this spec's commands, so parsing and dispatch both
     * work from these same Option constants.
     */
    public static final CommandSpec SPEC = new CommandSpecBuilder()
        .setName("daemon")
        .addCommand(START)
        .addCommand(STOP)
        .addCommand(LIST)
        .setVisible(true)
        .build();

    @NotNull
    public static ReflectiveCommandDescriptor runCallback() {
        // Links the spec to the argument class and this command class, so the command framework
        // can build and run it.
        return ReflectiveCommandDescriptor.create(SPEC, DaemonCommandArgs.class, DaemonCommand.class);
    }

    public DaemonCommand(TranslatorContext env, DaemonCommandArgs args) {
        super(env, args);
    }


    /**
     * Only prepares the home and attaches it to the subcommand; DaemonHome.open throws unless the
     * directory holds a readable regular "config" file.
     */
    protected void runSubcommand(DaemonSubcommand subCommand) throws TranslatorException {
        File daemonDir = ((DaemonCommandArgs) getArguments()).getDaemonPath();

        DaemonHome daemonHome;
        if (subCommand.isBackground()) {
            daemonHome = new DaemonHome(daemonDir);
            daemonHome.createDirectories();
        }  else {
            daemonHome = DaemonHome.open(daemonDir);
        }

        subCommand.setDaemonHome(daemonHome);
    }


    @Override
    protected void doExecute() throws TranslatorException {
        DaemonSubcommand subCommand = createSubcommand();
        runSubcommand(subCommand);
        subCommand.execute();
    }

    protected DaemonSubcommand createSubcommand() throws TranslatorException {
        Option subcommand = ((DaemonCommandArgs) getArguments()).getSubcommand();

        // Compared by identity, so the parsed subcommand has to be one of the Option instances
        // registered in SPEC.
        if (subcommand == START)
            return new StartSubcommand(this);
        if (subcommand == STOP)
            return new StopSubcommand(this);
        if (subcommand == LIST)
            return new ListSubcommand(this);

        // Reached for any option other than the three constants.
        throw TranslatorError.create("Unknown subcommand '%s'", subcommand.getLongName());
    }

}
