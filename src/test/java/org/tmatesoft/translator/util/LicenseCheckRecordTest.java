/*
 * Saves one trial-expiry violation and a check date through one LicenseCheckRecord. A second
 * record on the same file acquires them and expects both equal to what was saved. A record
 * acquired before any save has no check date.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.crypto.LicenseViolation;
import org.tmatesoft.translator.crypto.ViolationType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The daemon's licence checker keeps each repository's violations and check date between runs.
 */
public class LicenseCheckRecordTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void violationsAndCheckDateSurviveUntilTheNextCheck() throws Exception {
        // The subgit folder does not exist yet, so acquire must cope with a missing file and save
        // must create the folder.
        File file = new File(temp.getRoot(), "subgit/license.state");
        LicenseCheckRecord empty = new LicenseCheckRecord(file);
        // A missing file gives a null check date rather than an error.
        empty.acquire();
        assertNull(empty.getCheckDate());

        LicenseViolation violation = new LicenseViolation(ViolationType.TRIAL_LICENSE_EXPIRED, "Trial expired on %s", "2026-01-01");
        // A fixed millisecond timestamp; the equality check below requires the date to survive
        // storage to the millisecond.
        Date checked = new Date(1700000000000L);
        LicenseCheckRecord record = new LicenseCheckRecord(file);
        record.setViolations(Collections.singletonList(violation), checked);
        record.save();

        LicenseCheckRecord reread = new LicenseCheckRecord(file);
        reread.acquire();
        assertEquals(checked, reread.getCheckDate());
        // The violations read back must equal the saved one, with its type, format and argument.
        assertEquals(Collections.singletonList(violation), reread.getViolations());
    }
}
