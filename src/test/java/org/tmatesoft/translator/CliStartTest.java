/*
 * Runs the SubGit main class in a child JVM, using this test's class path and a temporary
 * user.home, and checks what it prints and its exit code for four cases: --version, no command,
 * help of a known command and help of an unknown one. run stores the exit code in a field, and
 * each test reads that field after its call.
 */
package org.tmatesoft.translator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.util.ProductVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the command-line program in its own JVM, as its users do, and reads what it prints.
 */
public class CliStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int exitCode;

    /**
     * Reads the merged stdout and stderr to the end before waiting, so a child that prints a lot
     * cannot block on a full pipe. The wait is capped at 60 seconds by an assertion. That
     * assertion runs before exitValue, which would throw on a process that is still running.
     */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Pointing user.home at the temporary folder keeps the program away from the real home
        // directory.
        command.add("-Duser.home=" + tmp.getRoot().getAbsolutePath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(SubGit.class.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("the program did not stop", process.waitFor(60, TimeUnit.SECONDS));
        exitCode = process.exitValue();
        return output;
    }

    @Test
    public void versionPrintsTheAboutText() throws Exception {
        String output = run("--version");
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains(ProductVersion.getInstance().getFullDescription()));
    }

    @Test
    public void noCommandListsTheCommands() throws Exception {
        String output = run();
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("Available commands:"));
        for (String name : new String[] {"configure", "install", "uninstall", "fetch", "daemon", "help"}) {
            // The leading tab and trailing space match a command's own listing line; for example,
            // "\tfetch " does not match the word fetch inside other text.
            assertTrue(name + " missing in:\n" + output, output.contains("\t" + name + " "));
        }
    }

    @Test
    public void helpOfACommandShowsItsOptions() throws Exception {
        String output = run("help", "configure");
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("usage: "));
        assertTrue(output, output.contains("--layout std|directory|auto"));
        assertTrue(output, output.contains("-T [--trunk] PATH"));
    }

    @Test
    public void helpOfAnUnknownCommandFails() throws Exception {
        String output = run("help", "nosuch");
        // An unknown command name makes the program exit with status 1 rather than 0.
        assertEquals(output, 1, exitCode);
        assertTrue(output, output.contains("No such command 'nosuch'"));
    }
}
