/*
 * Base for daemon commands started from Git hooks. Its arguments must be `HookArguments`, and it
 * finds the repository area by passing the hook's first file argument, treated as the Git
 * directory, to `RepositoryLocator.find`. Subclasses supply `execute`.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class HookCommand extends AbstractDaemonCommand {

    protected HookCommand(@NotNull DaemonEnvironment environment, @NotNull HookArguments arguments) {
        super(environment, arguments);
    }

    @NotNull
    @Override
    protected BaseTranslator detectRepositoryArea() throws TranslatorException {
        HookArguments hookArguments = (HookArguments) getArguments();
        File gitDir = hookArguments.getFirstFile();
        return RepositoryLocator.find(gitDir);
    }

}
