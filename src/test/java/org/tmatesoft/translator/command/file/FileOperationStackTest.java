/*
 * Uses FileOperationStack as an undo log: each file operation it performs also records how to
 * reverse it, and runAll replays those records newest first, then leaves nothing pending. The
 * first test does real delete, create and move steps in a temporary folder and checks that runAll
 * restores them after a later step fails. The second registers hand-made undo entries and checks
 * that runAll keeps going past entries that throw and gathers their failures into one
 * MultipleErrorsException.
 */
package org.tmatesoft.translator.command.file;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.util.TranslatorException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * When a later step of a command fails, runAll takes back the steps already done, newest first.
 */
public class FileOperationStackTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void runAllUndoesTheDoneStepsAfterALaterOneFails() throws Exception {
        File source = temp.newFolder("repo");
        Files.write(new File(source, "config").toPath(), "x".getBytes());
        File target = new File(source, "subgit");
        File format = new File(source, "format");
        // The content "2" lets the check after runAll prove the deleted file came back with its
        // data, not just that it exists.
        Files.write(format.toPath(), "2".getBytes());

        FileOperationStack stack = new FileOperationStack();
        stack.deleteFile(format);
        stack.createDirectory(target);
        // target lies inside source; the assertion below shows that config now sits in target.
        stack.moveContents(source, target);
        assertTrue(new File(target, "config").isFile());

        try {
            // a later step fails: the command then undoes what it did
            stack.createDirectory(new File(new File(target, "config"), "hooks"));
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof TranslatorException);
            stack.runAll();
        }

        assertTrue(new File(source, "config").isFile());
        assertEquals("2", new String(Files.readAllBytes(format.toPath())));
        assertFalse(target.exists());
        assertFalse(stack.hasPending());
    }

    @Test
    public void runAllTriesEveryStepAndReportsAllFailures() throws Exception {
        // A one-element array lets the anonymous class bump a counter, since captured locals must
        // be effectively final.
        final int[] done = {0};
        FileOperationStack stack = new FileOperationStack();
        // Registered first, so it runs last; done ending at 1 shows it still ran after both later
        // entries threw.
        stack.register(new undo() {
            public void execute() {
                done[0]++;
            }
        });
        stack.register(new undo() {
            public void execute() {
                throw new IllegalStateException("first");
            }
        });
        stack.register(new undo() {
            public void execute() {
                throw new IllegalStateException("second");
            }
        });

        try {
            stack.runAll();
            fail();
        } catch (MultipleErrorsException e) {
            assertEquals(2, e.getErrors().size());
            // Failures are listed in the order runAll met them, last registration first: "second",
            // then "first", each ending in a newline.
            assertEquals("Multiple errors occurred:\nsecond\nfirst\n", e.getMessage());
        }
        assertEquals(1, done[0]);
        // Pending entries are cleared even though runAll ended by throwing.
        assertFalse(stack.hasPending());
    }
}
