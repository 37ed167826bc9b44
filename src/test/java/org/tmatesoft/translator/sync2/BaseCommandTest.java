/*
 * Checks BaseCommand.needsUpdate, which weighs a library folder against a hook file by
 * modification time.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * When the hooks must be installed again: a missing hook, or libraries newer than the hook.
 */
public class BaseCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hooksAreUpdatedWhenMissingOrOlderThanTheLibraries() throws Exception {
        File lib = tmp.newFolder("lib");
        File jar = new File(lib, "mirror.jar");
        assertTrue(jar.createNewFile());
        File hook = new File(tmp.getRoot(), "pre-receive");

        // No hook file exists yet, so an update is needed.
        assertTrue(BaseCommand.needsUpdate(lib, hook));

        assertTrue(hook.createNewFile());
        // With the folder and the jar 10 s older than the hook, the hook is current. Moving the
        // jar 10 s past the hook makes the libraries newer again.
        assertTrue(jar.setLastModified(hook.lastModified() - 10000));
        assertTrue(lib.setLastModified(hook.lastModified() - 10000));
        assertFalse(BaseCommand.needsUpdate(lib, hook));

        assertTrue(jar.setLastModified(hook.lastModified() + 10000));
        assertTrue(BaseCommand.needsUpdate(lib, hook));
    }
}
