/*
 * Parses the arguments for starting the shared daemon. Exactly one argument is required and is
 * taken as a directory path. Any other count throws an exception naming the start scheduler
 * command and listing the arguments.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.util.TranslatorException;

public class StartSharedDaemonArguments implements Arguments  {

    private final File directory;

    public StartSharedDaemonArguments(@NotNull Invocation invocation) throws TranslatorException {
        List<String> args = invocation.getArguments();
        if (args.size() != 1) {
            throw TranslatorException.create("Invalid arguments for start scheduler command %s.", args);

        }
        // The path is not validated; a relative path resolves against the process working
        // directory when used.
        directory = new File(args.get(0));
    }

    @Override
    @Nullable
    public String getName() {
        return StartSharedDaemonCommand.DESCRIPTOR.getName();
    }

    @NotNull
    final File getDirectory() {
        return directory;
    }
}
