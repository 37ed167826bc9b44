/*
 * Turns a command-line string into a program path plus arguments. parse splits the string and
 * takes the first token as the program; a relative program is resolved against the given base
 * directory, and the remaining tokens become the arguments. The resulting instance holds both
 * values unchanged.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.FileUtils;

public class ProcessCommand {

    public static ProcessCommand parse(@Nullable String s, @NotNull File baseDir) {
        if (s == null) {
            return null;
        }

        final List arguments = CommandLine.splitArguments(s);
        // A null or empty split result gives null, so every caller must null-check the returned
        // command.
        if (arguments == null || arguments.size() == 0) {
            return null;
        }

        final String unparsedPath = (String) arguments.get(0);
        final File file = new File(unparsedPath);
        // With a single token the arguments are an empty list; otherwise they are a subList view
        // of the split result.
        final List parsedArguments = arguments.size() > 1 ? arguments.subList(1, arguments.size()) : Collections.emptyList();

        if (file.isAbsolute()) {
            return new ProcessCommand(file, parsedArguments);
        }

        // Example: "bin/tool -x" with baseDir /repo gives path /repo/bin/tool and arguments [-x].
        return new ProcessCommand(new File(baseDir, unparsedPath), parsedArguments);
    }

    @NotNull
    private final File path;
    @NotNull
    private final List arguments;

    private ProcessCommand(File path, List arguments) {
        this.path = path;
        this.arguments = arguments;
    }

    public File getPath() {
        return path;
    }

    public List getArguments() {
        return arguments;
    }

    public boolean isPathValid() {
        return FileUtils.isValidPath(getPath());
    }

    @Override
    public String toString() {
        return String.format("[path: %s; arguments: %s]", path, arguments);
    }

}
