package org.tmatesoft.translator.command;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.translator.SubGit;

/**
 * C1/C2: "--version" prints the about text; "help" lists the registered commands, the joined shutdown slot and the import included.
 */
public class HelpCommandTest {

    // The program's console keeps the stream it first sees, so one buffer serves every test.
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static PrintStream saved;

    @BeforeClass
    public static void captureOutput() {
        saved = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @AfterClass
    public static void restoreOutput() {
        System.setOut(saved);
    }

    private static String run(String... args) {
        out.reset();
        int exitCode = new SubGit().run(args);
        Assert.assertEquals(out.toString(), 0, exitCode);
        return out.toString();
    }

    @Test
    public void helpListsCommands() throws Exception {
        String text = run("help");
        for (String command : new String[] {"configure", "install", "import", "shutdown", "fetch", "uninstall"}) {
            Assert.assertTrue(command + " in: " + text, text.contains(command));
        }
    }

    /** C1: "--version" prints the about text with the product's full description. */
    @Test
    public void versionPrintsAbout() throws Exception {
        String text = run("--version");
        Assert.assertTrue(text, text.contains(org.tmatesoft.translator.util.ProductVersion.getInstance().getFullDescription()));
    }
}
