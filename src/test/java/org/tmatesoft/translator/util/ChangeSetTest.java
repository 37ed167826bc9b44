/*
 * Saves the error report of a failed translation, made from a wrapped cancellation, to a file and
 * reads it back. The report keeps the message, both writable flags, the interrupted flag and the
 * logs folder. Loading a report that does not exist gives null.
 */
package org.tmatesoft.translator.util;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The error report the daemon writes after a failed translation is what hooks read back.
 */
public class ChangeSetTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void reportIsWrittenAndReadBack() throws Exception {
        // The subgit folder is not created here, so load finds no file and save has to create the
        // folder itself.
        File reportFile = new File(temp.getRoot(), "subgit/error");
        File logs = temp.newFolder("logs");
        assertNull(ChangeSet.load(reportFile));

        // The format argument 5 gives "Failed to translate r5"; the report message adds the
        // cause's message on the next line.
        TranslatorException error = TranslatorException.wrap(
                new CancelledException("Operation cancelled."), "Failed to translate r%s", 5);
        // The flags false and true come back as Git not writable and SVN writable; the cancelled
        // cause marks the report as interrupted and not as a warning.
        ChangeSet.create(error, logs, false, true).save(reportFile);

        ChangeSet report = ChangeSet.read(reportFile);
        assertEquals("Failed to translate r5\nOperation cancelled.", report.getMessage());
        assertFalse(report.isGitWritable());
        assertTrue(report.isSvnWritable());
        assertFalse(report.isWarning());
        assertTrue(report.isInterrupted());
        assertEquals(logs.getAbsoluteFile(), report.getLogsDirectory());
    }
}
