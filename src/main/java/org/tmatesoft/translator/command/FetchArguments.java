/*
 * Parses the fetch command's line: option names resolve only against the options declared by
 * FetchCommand2.definition, and configure insists on exactly one positional argument. getFile
 * exposes that argument as a File, and isScheduled reports whether the ASYNC option was given.
 * FetchCommand2 reads both to choose between scheduling a fetch and translating right away.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchArguments extends AbstractCommand implements FileProvider {

    public FetchArguments(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    @Override
    @NotNull
    protected Option createOption(@NotNull String optionName, boolean longOption) {
        // The lookup list is FetchCommand2.definition's options, which declare ASYNC alone.
        return findOptionIn(optionName, longOption, FetchCommand2.definition.getOptions());
    }

    @Override
    protected void configure() throws CommandException {
        // Zero arguments and too many arguments are reported with separate messages, so the empty
        // case is tested first.
        if (getPositionalArgs().isEmpty()) {
            throw CommandException.create("Subversion repository path is not specified.");
        }

        if (getPositionalArgs().size() != 1) {
            throw CommandException.create("More than one path specified.");
        }
    }

    public File getFile() {
        // Index 0 is present because configure rejected every count other than one.
        return (File) getPositionalFiles().get(0);
    }

    public boolean isScheduled() {
        return hasOption(Option.ASYNC);
    }
}
