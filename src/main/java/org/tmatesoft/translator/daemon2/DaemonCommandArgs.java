/*
 * Holds the parsed arguments of the daemon command. configure rejects a missing subcommand and
 * requires exactly one positional path. getDaemonPath turns that path into an absolute File.
 */
package org.tmatesoft.translator.daemon2;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonCommandArgs extends AbstractCommand {

    public DaemonCommandArgs(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    public File getDaemonPath() {
        List positional = getPositionalArgs();
        // Relies on configure having checked that there is one positional argument; a relative
        // path such as "shared" is resolved against the working directory.
        return new File((String) positional.get(0)).getAbsoluteFile();
    }

    @Override
    protected void configure() throws CommandException {
        if (getSubcommand() == null)
            throw CommandException.create("Either start or stop command should be specified.");

        List positionals = getPositionalArgs();
        // A null list and an empty list are both rejected with the same message.
        if (positionals == null || positionals.size() == 0)
            throw CommandException.create("Shared daemon path is not specified.");
        if (positionals.size() > 1)
            throw CommandException.create("Multiple paths found, only one path have to be specified.");
    }

    @Override
    protected List getCommands() {
        return DaemonCommand.SPEC.getCommands();
    }

    @Override
    protected Option createOption(String name, boolean configFormat) {
        return findOptionIn(name, configFormat, getAllOptions());
    }

}
