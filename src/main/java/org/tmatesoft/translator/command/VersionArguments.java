/*
 * Holds the arguments of the version pseudo-command: no positional arguments, and only options
 * from the version spec. VersionCommand uses isVersionRequested to print the about text, and
 * isExecutable to decide whether to run help.
 */
package org.tmatesoft.translator.command;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Arguments of the <em>'version'</em> pseudo-command.
 *
 */

public class VersionArguments extends AbstractCommand {

    public VersionArguments(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    @Override
    @NotNull
    protected Option createOption(@NotNull String optionName, boolean longFormat) {
        return findOptionIn(optionName, longFormat, VersionCommand.VERSION_COMMAND.getOptions());
    }

    @Override
    protected void configure() throws CommandException {
        // For example, positional arguments x and y give "Unexpected command arguments: x y".
        if (!getPositionalArgs().isEmpty()) {
            final StringBuilder message = new StringBuilder();
            message.append("Unexpected command arguments:");
            for (Iterator args = getPositionalArgs().iterator(); args.hasNext(); ) {
                final String arg = (String) args.next();
                message.append(' ');
                message.append(arg);
            }
            throw CommandException.create(message.toString());
        }
    }

    final boolean isVersionRequested() {
        return hasOption(VersionCommand.VERSION_OPTION);
    }

    /**
     * True only when neither --version nor a help option was given.
     */
    final boolean isExecutable() {
        return !isVersionRequested() && !hasHelp();
    }

}
