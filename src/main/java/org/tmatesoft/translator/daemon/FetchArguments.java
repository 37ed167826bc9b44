/*
 * Parses the arguments of the daemon's fetch command. Option names are looked up in the fetch
 * command spec, `configure` rejects any call that does not have exactly one positional argument,
 * and the accessors expose that argument as the repository path and report whether the async
 * option was given.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchArguments extends AbstractCommand {

    public FetchArguments(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    @NotNull
    @Override
    protected Option createOption(@NotNull String name, boolean valueRequired) {
        return findOptionIn(name, valueRequired, FetchCommand2.fetchDescriptor.getOptions());
    }

    @Override
    protected void configure() throws TranslatorException {
        // Zero positional arguments fail here, and so do two or more, with a `TranslatorException`
        // naming the full argument list.
        if (getPositionalArgs().size() != 1) {
            throw TranslatorException.create("Invalid arguments for fetch daemon command %s.", getArguments());
        }
    }

    public boolean isQuiet() {
        // Here "quiet" means only that the async option was passed; `FetchCommand2` then cancels
        // the connection instead of streaming progress.
        return hasOption(Option.ASYNC);
    }

    @NotNull
    public File getRepositoryPath() {
        // Index 0 exists once `configure` has passed, because it rejects every other count of
        // positional arguments.
        return (File) getPositionalFiles().get(0);
    }

}
