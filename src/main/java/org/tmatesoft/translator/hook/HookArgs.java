/*
 * Parses a hook command line whose first positional argument is the repository path. configure
 * rejects an invocation with no positional argument. getRepositoryInfo builds the Git layout from
 * that path on first use and caches it for later callers.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;
import org.tmatesoft.translator.util.TranslatorException;

public class HookArgs extends AbstractCommand {

    private GitRepositoryLayout repositoryInfo = null;

    public HookArgs(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    @Override
    @NotNull
    protected Option createOption(@NotNull String shortName, boolean mandatory) {
        // These hooks declare no options, so every option lookup searches an empty list.
        return findOptionIn(shortName, mandatory, Collections.<Option>emptyList());
    }

    @Override
    protected void configure() throws TranslatorException {
        // Only the minimum count is checked, so extra positional arguments pass without error.
        if (getPositionalArgs().size() < 1) {
            throw TranslatorException.create("Invalid %s hook arguments: %s.", getName(), getArguments());
        }
    }

    @NotNull
    protected GitRepositoryLayout getRepositoryInfo() {
        // The layout is built once per instance and the same object is returned afterwards.
        if (repositoryInfo == null) {
            repositoryInfo = GitRepositoryLayout.forPath(getRepositoryPath());
        }
        return repositoryInfo;
    }

    @NotNull
    protected File getRepositoryPath() {
        return new File((String) getPositionalArgs().get(0));
    }

}
