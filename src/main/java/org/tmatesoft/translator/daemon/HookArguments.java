/*
 * Holds the arguments of a Git hook run through the daemon. It keeps the invoked command as the
 * hook name and exactly two file arguments, and it reads the ref update lines from the
 * invocation's input only when they are first asked for. `HookCommand` uses the first file to
 * locate the repository.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.util.TranslatorException;

public class HookArguments implements Arguments {

    private final String hookName;
    private final File firstFile;
    private final File secondFile;
    private final Invocation descriptor;

    /**
     * Stays null until `getLines` first runs, then holds the parsed list so the input is parsed
     * only once.
     */
    private List lines;

    public HookArguments(@NotNull Invocation descriptor) throws TranslatorException {
        this.descriptor = descriptor;

        this.hookName = descriptor.getCommand();

        List performances = descriptor.getArguments();
        // Exactly two arguments are required; zero, one or three make construction fail with a
        // `TranslatorException` that lists the arguments received.
        if (performances.size() != 2) {
            throw TranslatorException.create("Invalid arguments for pre-commit hook %s.", performances);
        }

        // Each argument string is wrapped as a `File` as given, without being resolved, so
        // relative paths stay relative to the process's working directory.
        this.firstFile = new File((String) performances.get(0));
        this.secondFile = new File((String) performances.get(1));
    }

    @Nullable
    public String getName() {
        return hookName;
    }

    @NotNull
    protected File getFirstFile() {
        return firstFile;
    }

    @NotNull
    protected File getSecondFile() {
        return secondFile;
    }

    @NotNull
    public List getLines() {
        // Defer loading lines from input
        if (lines == null) {
            // Parsed by `RefUpdate2.parseLines` on the first call; later calls return that same
            // list without reading the input again.
            lines = RefUpdate2.parseLines(getDescriptor().getInput());
        }

        return lines;
    }

    @NotNull
    public Invocation getDescriptor() {
        return descriptor;
    }

}
