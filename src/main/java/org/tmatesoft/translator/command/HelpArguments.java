/*
 * Parses the help command's line against HelpCommand.definition, which declares no options, and
 * takes any number of positional arguments as command names. hasNoArguments and getPaths let
 * HelpCommand choose between listing every command and describing the named ones.
 */
package org.tmatesoft.translator.command;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;

public class HelpArguments extends AbstractCommand {

    public HelpArguments(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    @Override
    @NotNull
    protected Option createOption(@NotNull String optionName, boolean longOption) {
        return findOptionIn(optionName, longOption, HelpCommand.definition.getOptions());
    }

    /**
     * Left empty, so any argument count passes, zero included.
     */
    @Override
    protected void configure() {
    }

    final boolean hasNoArguments() {
        // True only when the help flag is absent and no name was given. For a plain "help" it is
        // true; for "help fetch" it is false.
        return !hasHelp() && getPositionalArgs().isEmpty();
    }

    @NotNull
    final List getPaths() {
        return getPositionalArgs();
    }
}
