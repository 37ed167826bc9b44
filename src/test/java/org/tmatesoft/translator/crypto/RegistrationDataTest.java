/*
 * Checks three ways RegistrationData handles bad input. fromFile returns null for a file whose
 * contents are not a key, and throws RegistrationException for a file that does not exist. build
 * throws RegistrationException when only the trial flag is set.
 */
package org.tmatesoft.translator.crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * A key file is judged in RegistrationData.fromFile: no key file read from disk is accepted.
 */
public class RegistrationDataTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void malformedKeyFileIsNotValid() throws Exception {
        File keyFile = temp.newFile("subgit.key");
        Files.write(keyFile.toPath(), "not a registration key\n".getBytes(StandardCharsets.UTF_8));
        // Unreadable key text yields null rather than an exception; only the absent file below
        // throws.
        assertNull(RegistrationData.fromFile(keyFile));
    }

    @Test
    public void missingKeyFileIsRefused() {
        try {
            // missing.key is never created in the temporary folder.
            RegistrationData.fromFile(new File(temp.getRoot(), "missing.key"));
            fail("a missing key file must be refused");
        } catch (RegistrationException expected) {
            // refused
        }
    }

    @Test
    public void incompleteRegistrationIsNotBuilt() {
        RegistrationData data = new RegistrationData();
        // Only the trial flag is set, so build lacks an owner, which is enough for it to refuse.
        data.setTrial(true);
        try {
            data.build();
            fail("a registration without an owner must not build");
        } catch (RegistrationException expected) {
            // refused
        }
    }
}
