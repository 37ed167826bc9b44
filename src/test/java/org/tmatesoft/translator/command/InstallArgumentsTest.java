/*
 * Builds install-command invocations from literal argument arrays and checks how the argument
 * parsers treat them. CredentialsOptions accepts one path with known options and exposes the
 * repository directory, username and command name. It or InstallArguments throws CommandException
 * for a lone --trust-server-cert, an unknown layout or two paths. Each test builds a fresh parser,
 * so no state is shared between tests.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.util.CommandException;

/**
 * The install command's argument rules: one repository path, a known layout, and
 * --trust-server-cert only with --non-interactive.
 */
public class InstallArgumentsTest {

    /**
     * Anonymous Invocation that reports the command as "install", the input as ".", and the
     * varargs, in order, as the raw argument list.
     */
    private static Invocation invocation(final String... args) {
        return new Invocation() {
            @Nullable
            public String getCommand() { return "install"; }
            public List getArguments() { return Arrays.asList(args); }
            @NotNull
            public String getInput() { return "."; }
        };
    }

    @Test
    public void acceptsOnePathAndKnownOptions() throws Exception {
        // The only token that is not an option or an option value is "repo.git", so it becomes the
        // repository directory, kept as a relative File.
        CredentialsOptions arguments = new CredentialsOptions(invocation("--layout", "std", "--username", "u", "repo.git"));
        Assert.assertEquals(new File("repo.git"), arguments.getRepositoryDir());
        Assert.assertEquals("u", arguments.getUsername());
        // The arguments never contain "install", so the name can only come from the invocation's
        // getCommand.
        Assert.assertEquals("install", arguments.getCommandName());
    }

    @Test(expected = CommandException.class)
    public void trustServerCertNeedsNonInteractive() throws Exception {
        new CredentialsOptions(invocation("--trust-server-cert", "repo.git"));
    }

    @Test(expected = CommandException.class)
    public void rejectsUnknownLayout() throws Exception {
        new InstallArguments(invocation("--layout", "flat", "repo.git"));
    }

    @Test(expected = CommandException.class)
    public void rejectsTwoPaths() throws Exception {
        // Two bare tokens are more than the single repository path the parser allows.
        new InstallArguments(invocation("a.git", "b.git"));
    }
}
