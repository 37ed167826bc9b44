/*
 * Runs the licence checker of a mirror that has no registration key. Before each test, svnadmin
 * creates an empty Subversion repository, and a mirror of it with the std layout is configured and
 * then opened again. Each test builds a product version from properties and reads the list of
 * violations the checker returns. A release build reports only the missing key, while an EAP build
 * reports its expiry first. The trial ends at midnight five days after the first sync, and a
 * forced check after that reports the expired trial.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import com.bridge.core.lib.model.RepoLocation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.crypto.LicenseViolation;
import org.tmatesoft.translator.crypto.RepositoryLicense;
import org.tmatesoft.translator.crypto.ViolationType;
import org.tmatesoft.translator.setup.RepositoryConfigurator;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;

import static org.junit.Assert.*;

/**
 * The licence rules of a configured mirror that holds no registration key: what it reports, and when the
 * evaluation period ends.
 */
public class LicenseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AbstractRepository mirror;

    @Before
    public void configureMirror() throws Exception {
        File svnDir = tmp.newFolder("svn");
        // svnadmin must be on the PATH and exit with 0; inheritIO lets its output reach the test
        // console.
        assertEquals(0, new ProcessBuilder("svnadmin", "create", svnDir.getAbsolutePath()).inheritIO().start().waitFor());
        File gitDir = RepositoryConfigurator.prepareRepositoryDirectory(new File(tmp.getRoot(), "mirror.git"));
        PlatformEnvironment env = PlatformEnvironment.forCurrentPlatform();
        // The configurator takes the source URL and layout before execute; the mirror is opened
        // afresh afterwards instead of reusing this handle.
        RepositoryConfigurator configurator = RepositoryLayout.forDirectory(gitDir).openRepository(env).isHomeCurrent();
        configurator.setSourceUrl(RepoLocation.fromFile(svnDir));
        configurator.setLayout("std");
        configurator.execute();
        mirror = RepositoryLayout.forDirectory(gitDir).openRepository(env);
    }

    /**
     * Build number and build time are fixed, so the tests differ only in the version string passed
     * in.
     */
    private static ProductVersion product(String version) {
        Properties properties = new Properties();
        properties.setProperty(ProductVersion.PROP_BUILD_VERSION, version);
        properties.setProperty(ProductVersion.PROP_BUILD_NUMBER, "1");
        properties.setProperty(ProductVersion.PROP_BUILD_TIME, "2015-01-03T00:00:00");
        return ProductVersion.fromProperties(properties);
    }

    /**
     * Moves the date by plusDays in the default time zone, then zeroes everything below the day;
     * for example, 14:30 on the 10th with plusDays 5 gives 00:00:00.000 on the 15th, and adding
     * days rolls over month ends.
     */
    private static Date midnight(Date date, int plusDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, plusDays);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Test
    public void mirrorWithoutKeyIsReportedAsUnregistered() throws Exception {
        // checkLicense returns a raw List, so each element is cast to LicenseViolation.
        List violations = mirror.createChecker().setProduct(product("3.0.0")).checkLicense();

        assertEquals(1, violations.size());
        LicenseViolation violation = (LicenseViolation) violations.get(0);
        assertEquals(ViolationType.NO_LICENSE, violation.getType());
        // The message names the mirror's repository directory, so it can be told apart when
        // several mirrors are checked.
        assertTrue(violation.getMessage(), violation.getMessage().contains("is not registered for repository at '" + mirror.getRepositoryDir() + "'"));
        assertTrue(violation.getMessage(), violation.getMessage().contains("evaluation purposes"));
    }

    @Test
    public void expiredEapBuildComesBeforeTheMissingKey() throws Exception {
        List violations = mirror.createChecker().setProduct(product("3.0.0-EAP")).checkLicense();

        // The order of the list is part of the contract: the EAP expiry is at index 0 and the
        // missing key at index 1.
        assertEquals(2, violations.size());
        assertEquals(ViolationType.EAP_BUILD_EXPIRED, ((LicenseViolation) violations.get(0)).getType());
        assertEquals(ViolationType.NO_LICENSE, ((LicenseViolation) violations.get(1)).getType());
    }

    @Test
    public void evaluationEndsFiveDaysAfterTheFirstSyncAtMidnight() throws Exception {
        RegistrationSettings settings = mirror.loadSettings();
        // Ten days back puts the trial end, five days after the first sync at midnight, already
        // about five days in the past.
        Date firstSync = new Date(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
        settings.setSyncDate(firstSync);
        License license = mirror.createChecker().setLicenseData(settings).setProduct(product("3.0.0"));
        // The trial end is derived from the stored sync date, not from the current time.
        assertEquals(midnight(firstSync, 5), license.getTrialEndDate());

        // once ended, the evaluation is refused
        license.setRepositoryId("evaluation");
        // Licences for the repository id are looked up in a fresh, empty folder, so no stored key
        // can satisfy the check.
        license.setRepository(RepositoryLicense.create(PlatformEnvironment.forCurrentPlatform(), tmp.newFolder("licenses"), "evaluation"));
        settings.setEnabled("evaluation", true);
        // The trial-expiry check is switched on explicitly and forced, and exactly that one
        // violation is expected back.
        List violations = license.enableCheck(ViolationType.TRIAL_LICENSE_EXPIRED).setForceCheck(true).checkLicense();
        assertEquals(1, violations.size());
        assertEquals(ViolationType.TRIAL_LICENSE_EXPIRED, ((LicenseViolation) violations.get(0)).getType());
    }
}
