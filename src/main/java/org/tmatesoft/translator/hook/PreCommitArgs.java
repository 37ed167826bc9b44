/*
 * Parses the pre-commit hook's arguments: the repository root path followed by the commit message,
 * both required positional values. Options are looked up in PreCommitHook's command description.
 */
package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.util.TranslatorException;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;

public class PreCommitArgs extends AbstractCommand{

    public PreCommitArgs(@NotNull Invocation invocation) throws org.tmatesoft.translator.util.TranslatorException {
        super(invocation);
    }

    @Override
    @NotNull
    protected Option createOption(@NotNull String shortName, boolean mandatory) {
        return findOptionIn(shortName, mandatory, PreCommitHook.DESCRIPTION.getOptions());
    }

    @Override
    protected void configure() throws CommandException {
        // Fewer than two values, such as a repository path alone, raise a CommandException. Extra
        // values are not rejected.
        if (getPositionalArgs().size() < 2) {
            throw CommandException.create("Invalid pre-commit hook arguments: %s.", getArguments());
        }
    }

    @NotNull
    final File getRepositoryRoot() {
        // The string is taken as given, so a relative path stays relative to the working
        // directory.
        String repositoryPath = (String) getPositionalArgs().get(0);
        return new File(repositoryPath);
    }

    @NotNull
    final String getCommitMessage() {
        // The message is passed on to the daemon request unchanged.
        return (String) getPositionalArgs().get(1);
    }

}
