/*
 * Checks whether the add-on's plugin license is usable, turns plugin license errors into
 * user-facing messages, and keeps two kinds of per-repository state in step with the license: the
 * installed registration key and a license error report file. updateLicenseInfo loads a
 * repository's registration settings and asks isPluginLicenseOutDated whether the stored key still
 * matches the current plugin license. If it does not, it builds a new key with generateLicense, or
 * with generateTrialLicense when there is no plugin license, and installs it. updateErrorMessage
 * uses hasLicense to either create the error report from getLicenseErrorMessage's text or delete a
 * report that starts with the "LICENSE ERROR:" prefix and a newline. Failures in these repository
 * operations are logged rather than thrown.
 */
package org.tmatesoft.subgit.stash.web;

import com.shared.lib.core.errors.CoreException;
import org.tmatesoft.translator.util.FileUtils;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.stash.StashLicense;
import com.atlassian.stash.license.LicenseService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jgit.lib.ObjectId;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.translator.config.RegistrationSettings;

import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.RegistrationInstaller;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class SgLicenseManager {

    /**
     * Obtained under the name "license" from the logger factory; every repository failure below is
     * logged here and also to AppLogger.
     */
    private final Logger log;
    /**
     * Returned by computePluginLicenseHash when there is no license or no raw license text, so all
     * such licenses hash alike.
     */
    private static final String NULL_LICENSE_HASH = "0000000000000000000000000000000000000000";
    /**
     * SHA-1 yields the 20 bytes that ObjectId.fromRaw reads in computePluginLicenseHash; a digest
     * shorter than 20 bytes would not fit that call.
     */
    private static final String HASH_FUNCTION = "SHA-1";
    private final PluginLicenseManager licenseManager;
    private final LicenseService stashLicenseService;
    private final ApplicationPropertiesService applicationPropertiesService;

    public SgLicenseManager(LicenseService stashLicenseService, ApplicationPropertiesService applicationPropertiesService, PluginLicenseManager licenseManager, SgLoggerFactory loggerFactory) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.licenseManager = licenseManager;
        this.stashLicenseService = stashLicenseService;
        this.log = loggerFactory.getLogger("license");
    }

    /**
     * True when the Stash testing-license bypass applies, otherwise only when the plugin license
     * exists and carries no error; whenever this returns false, getLicenseErrorMessage therefore
     * returns a non-null message.
     */
    public boolean hasLicense() {
        StashLicense stashLicense = stashLicenseService.get();
        if (considerTestingLicense() && isTestingLicense(stashLicense)) {
            return true;
        }
        if (!licenseManager.getLicense().isDefined()) return false;
        return !licenseManager.getLicense().get().getError().isDefined();
    }

    private boolean considerTestingLicense() {
        // The testing bypass applies only when the system property
        // svnmirror.considerTestingLicense equals "true" in any letter case; a missing property
        // reads as "false".
        return "true".equalsIgnoreCase(System.getProperty("svnmirror.considerTestingLicense", "false"));
    }

    /**
     * Returns the license error message, or null if the plugin license has no error.
     */
    public String getLicenseErrorMessage() {
        String pluginName = "SVN Mirror Add-on";

        if (!licenseManager.getLicense().isDefined()) {
            return String.format("%1$s license is missing. Use 'Get License' button to obtain license or to uninstall %1$s.", pluginName);
        }

        PluginLicense pluginLicense = licenseManager.getLicense().get();
        if (!pluginLicense.getError().isDefined()) {
            return null;
        }

        LicenseError licenseError = pluginLicense.getError().get();
        StashLicense stashLicense = stashLicenseService.get();

        if (licenseError == LicenseError.EXPIRED) {
            return String.format("Your evaluation license of %1$s has expired. Use 'Get License' button to obtain license or to uninstall %1$s.", pluginName);
        }

        if (licenseError == LicenseError.TYPE_MISMATCH) {
            // Without a Stash license the message names COMMERCIAL as the required type.
            LicenseType stashType = stashLicense != null ? stashLicense.getLicenseType() : LicenseType.COMMERCIAL;
            return String.format("Your %1$s license does not match the %2$s license on this Stash installation. Please get %2$s license for %1$s and try again.", pluginName, stashType.toString());
        }

        if (licenseError == LicenseError.USER_MISMATCH || licenseError == LicenseError.EDITION_MISMATCH) {
            // Example: a Stash license for 50 users and a plugin edition of 25 give "only licensed
            // for 25 users ... requires a license for 50 users"; a missing or unlimited Stash
            // license reads "unlimited number of".
            String stashUsers = stashLicense != null && !stashLicense.isUnlimitedNumberOfUsers() ? Integer.toString(stashLicense.getMaximumNumberOfUsers()) : "unlimited number of";
            String pluginUsers = pluginLicense.isUnlimitedEdition() ? "unlimited number of" : Integer.toString(pluginLicense.getEdition().get());

            return String.format("Your %1$s is only licensed for %2$s users. Your Stash installation requires a license for %3$s users. " +
                    "Please get a %1$s license for %3$s users and try again.", pluginName, pluginUsers, stashUsers);
        }

        if (licenseError == LicenseError.VERSION_MISMATCH) {
            return String.format(" Your license for maintenance of %1$s is not valid for this version of Stash. Please use 'Get License' button to renew your %1$s license.", pluginName);
        }

        // Any other error falls through to its enum name.
        return "Unknown license error: " + licenseError;
    }

    /**
     * Deletes only a report recognised as a license error, so other reports in the same file
     * survive; when unlicensed, writeErrorMessage creates a report only if the error file holds
     * none yet, so an existing report of any kind is kept as is.
     */
    public void updateErrorMessage(Repository stashRepository) {
        if (hasLicense()) {
            if (hasErrorMessage(stashRepository)) {
                // has license, delete error messages
                deleteErrorMessage(stashRepository);
            }
        } else {
            // no license, write error message
            writeErrorMessage(stashRepository, getLicenseErrorMessage());
        }
    }

    public void updateLicenseInfo(Repository stashRepository) {
        // Resolves the Stash repository to its directory on disk and delegates.
        updateLicenseInfo(applicationPropertiesService.getRepositoryDir(stashRepository));
    }

    public void updateLicenseInfo(File repositoryRoot) {
        // A TranslatorException raised here, including one from building the key in
        // generateLicense, is only logged, so the repository keeps its old key until the next
        // call.
        try {
            BaseTranslator gitRepository = (BaseTranslator) org.tmatesoft.translator.setup.RepositoryLayout.forDirectory(repositoryRoot);
            AbstractRepository repository = gitRepository.openRepository(PlatformEnvironment.forCurrentPlatform());

            RegistrationSettings configuration = repository.loadSettingsFully();
            // Null when the plugin has no license; isPluginLicenseOutDated and generateLicense
            // both take null to mean the trial-key path.
            PluginLicense license = licenseManager.getLicense().getOrElse((PluginLicense) null);

            if (isPluginLicenseOutDated(configuration, license)) {
                registerPluginLicense(repository, license);
            }
        } catch (TranslatorException e) {
            log.info("Failed to update license key information for repository at '" + repositoryRoot + "'", e);
            AppLogger.getLogger().info(e);
        }
    }

    /**
     * The key is outdated if no uuid is stored or the purchase id differs (compared ignoring
     * case). It is also outdated if exactly one side has an expiry date, or the expiry moved
     * later; with a null license it is outdated unless the stored key is a trial (isEnabled(uuid)).
     */
    private boolean isPluginLicenseOutDated(RegistrationSettings configuration, PluginLicense license) {
        String uuid = configuration.getUrl();
        if (uuid == null) {
            return true;
        }

        if (license == null) {
            return !configuration.isEnabled(uuid);
        }

        String purchaseId = generatePurchaseId(license);
        // The purchase id is read from the key's free per-key text slot; while nothing stores it
        // there, every key counts as outdated and is registered again (and refused if not valid).
        if (!purchaseId.equalsIgnoreCase(configuration.getProjectName(uuid))) {
            return true;
        }

        DateTime pluginExpiresAt = license.getExpiryDate().getOrElse((DateTime) null);
        Date trackedDate = configuration.getLastSeen(uuid);

        if (pluginExpiresAt == null && trackedDate == null) {
            return false;
        }

        if (pluginExpiresAt == null || trackedDate == null) {
            return true;
        }

        DateTime trackedExpiryDate = new DateTime(trackedDate);

        // The stored date is the midnight after the expiry day (see getDateMidnight), so one day
        // is taken off first. Example: stored midnight starting D+1 and an unchanged expiry on D
        // gives midnight of D-1, not after, so current; expiry moved to D+2 gives D+1, equal,
        // still current; moved to D+3 gives D+2, after, so the key is registered again.
        return pluginExpiresAt.minusDays(1).toDateMidnight().isAfter(trackedExpiryDate);
    }

    /**
     * The three settings are applied before install() persists them. A persist failure is only logged,
     * so the key may stay outdated and be retried on the next update.
     */
    private void registerPluginLicense(AbstractRepository repository, PluginLicense license) {
        // Built before the try below, so a failure to build the key is not caught here and reaches
        // updateLicenseInfo's handler.
        org.tmatesoft.translator.crypto.RegistrationData builder = generateLicense(license);

        RegistrationInstaller configuration = repository.createProcessor();

        configuration.setProcess(org.tmatesoft.translator.command.ProgressListener.EMPTY);
        configuration.setRegistrationKey(builder);
        configuration.setForced(true);

        try {
            configuration.install();
        } catch (TranslatorException e) {
            log.info("Failed to register a license key for repository " + repository.getRootDir(), e);
            AppLogger.getLogger().info(e);
        }
    }

    @lombok.SneakyThrows
    private org.tmatesoft.translator.crypto.RegistrationData generateLicense(PluginLicense license) {
        if (license == null) {
            return generateTrialLicense();
        }

        org.tmatesoft.translator.crypto.RegistrationData builder = new org.tmatesoft.translator.crypto.RegistrationData();

        builder.setOwner(license.getOrganization().getName());

        // only the first contact is used
        Iterator<Contact> contacts = license.getContacts().iterator();
        if (contacts.hasNext()) {
            Contact contact = contacts.next();
            if (contact != null) {
                builder.setRegisteredBy(contact.getEmail());
            }
        }

        // The same "<type code>-<hash>" string that isPluginLicenseOutDated compares with the
        // stored project name.
        builder.setPurchaseId(generatePurchaseId(license));

        DateTime pluginExpiresAt = license.getExpiryDate().getOrElse((DateTime) null);
        if (pluginExpiresAt != null) {
            // the key expires at midnight after the plugin license expiry date
            builder.setLastSeen(getDateMidnight(pluginExpiresAt).toDate());
        }

        try {
            // The wrapped TranslatorException propagates to the caller; @SneakyThrows removes the
            // need to declare it.
            return builder.build();
        } catch (org.tmatesoft.translator.crypto.RegistrationException licenseException) {
            throw TranslatorException.wrap(licenseException);
        }
    }

    /**
     * Example: an expiry at 15:00 on day D gives midnight at the start of D+1, the value set as
     * the key's last-seen date that isPluginLicenseOutDated compares against getLastSeen.
     */
    private DateMidnight getDateMidnight(DateTime pluginExpiresAt) {
        return pluginExpiresAt.plusDays(1).toDateMidnight();
    }

    private boolean isTestingLicense(StashLicense stashLicense) {
        // No Stash license means not a testing license.
        return (stashLicense != null && stashLicense.getLicenseType() == LicenseType.TESTING);
    }

    @lombok.SneakyThrows
    private org.tmatesoft.translator.crypto.RegistrationData generateTrialLicense() {
        org.tmatesoft.translator.crypto.RegistrationData builder = new org.tmatesoft.translator.crypto.RegistrationData();

        StashLicense stashLicense = stashLicenseService.get();
        // Mirrors hasLicense's bypass: under a Stash testing license with the switch on, the key
        // gets the evaluation type code plus "-testing" and the Stash license's expiry instead of
        // the trial flag.
        if (considerTestingLicense() && isTestingLicense(stashLicense)) {
            builder.setPurchaseId(org.tmatesoft.translator.crypto.LicenseType.ATLASSIAN_STASH_EVALUATION.getCode() + "-testing");
            builder.setLastSeen(stashLicense.getExpiryDate());
        } else {
            builder.setTrial(true);
            builder.setPurchaseId("Atlassian Stash auto-generated key");
        }

        // The owner is the OS account running the server, or "Atlassian Stash" when user.name is
        // unset.
        builder.setOwner(System.getProperty("user.name", "Atlassian Stash"));

        try {
            return builder.build();
        } catch (org.tmatesoft.translator.crypto.RegistrationException licenseException) {
            throw TranslatorException.wrap(licenseException);
        }
    }

    /**
     * Gives "<code>-<40 hex digits>", with the evaluation code for evaluation licenses and the
     * regular code otherwise; both callers pass a non-null license.
     */
    private String generatePurchaseId(PluginLicense license) {
        org.tmatesoft.translator.crypto.LicenseType type = license.isEvaluation() ? org.tmatesoft.translator.crypto.LicenseType.ATLASSIAN_STASH_EVALUATION : org.tmatesoft.translator.crypto.LicenseType.ATLASSIAN_STASH;
        return type.getCode() + "-" + computePluginLicenseHash(license);
    }

    @lombok.SneakyThrows
    private String computePluginLicenseHash(PluginLicense license) {
        if (license == null) return NULL_LICENSE_HASH;

        String rawLicense = license.getRawLicense();
        if (rawLicense == null) return NULL_LICENSE_HASH;

        // The hash covers the class-name prefix and the raw text, so a changed raw license text
        // yields a different purchase id; LICENSE_WRAPPER_CLASS_NAME is a compile-time constant,
        // so declaring it further down still works.
        String payload = LICENSE_WRAPPER_CLASS_NAME + ":" + rawLicense;

        byte[] bytes;
        try {
            bytes = payload.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this platform-default fallback is not reached in
            // practice.
            bytes = payload.getBytes();
        }

        MessageDigest MD;
        try {
            MD = MessageDigest.getInstance(HASH_FUNCTION);
        } catch (NoSuchAlgorithmException algorithmException) {
            throw TranslatorException.wrap(algorithmException);
        }

        MD.update(bytes);

        // name() renders the 20 digest bytes as 40 lowercase hex characters.
        ObjectId hash = ObjectId.fromRaw(MD.digest());

        return hash.name();
    }

    private static final String LICENSE_WRAPPER_CLASS_NAME = "PluginLicense";

    private void writeErrorMessage(Repository stashRepository, String licenseErrorMessage) {
        File repositoryRoot = applicationPropertiesService.getRepositoryDir(stashRepository);
        try {
            BaseTranslator git = (BaseTranslator) org.tmatesoft.translator.setup.RepositoryLayout.forDirectory(repositoryRoot);

            File errorFile = git.getErrorFile();

            // Any existing report, even one not about the license, blocks writing, so the first
            // report in the file is the one kept.
            org.tmatesoft.translator.util.ChangeSet report = org.tmatesoft.translator.util.ChangeSet.load(errorFile);
            if (report == null) {
                report = org.tmatesoft.translator.util.ChangeSet.create("LICENSE ERROR:\n" + licenseErrorMessage, false, true);
                report.save(errorFile);
            }
        } catch (Exception e) {
            // just log
            log.info("Failed to update license warning for repository " + stashRepository.getName(), e);
            AppLogger.getLogger().info(e);
        }
    }

    private void deleteErrorMessage(Repository stashRepository) {
        File repositoryRoot = applicationPropertiesService.getRepositoryDir(stashRepository);
        try {
            BaseTranslator git = (BaseTranslator) org.tmatesoft.translator.setup.RepositoryLayout.forDirectory(repositoryRoot);

            File errorFile = git.getErrorFile();

            org.tmatesoft.translator.util.ChangeSet report = org.tmatesoft.translator.util.ChangeSet.load(errorFile);
            if (report != null) {
                // The prefix check keeps non-license reports in place.
                if (isLicenseErrorReport(report)) {
                    FileUtils.deleteFile(errorFile);
                }
            }
        } catch (CoreException e) {
            // just log
            log.info("Failed to remove license warning from repository " + stashRepository.getName(), e);
            AppLogger.getLogger().info(e);
        } catch (Exception e) {
            log.info("Failed to remove license warning from repository " + stashRepository.getName(), e);
            AppLogger.getLogger().info(e);
        }
    }

    /**
     * Read failures are logged and count as no license report, so updateErrorMessage then skips
     * deletion.
     */
    private boolean hasErrorMessage(Repository stashRepository) {
        File repositoryRoot = applicationPropertiesService.getRepositoryDir(stashRepository);
        try {
            BaseTranslator git = (BaseTranslator) org.tmatesoft.translator.setup.RepositoryLayout.forDirectory(repositoryRoot);

            File errorFile = git.getErrorFile();
            org.tmatesoft.translator.util.ChangeSet report = org.tmatesoft.translator.util.ChangeSet.load(errorFile);
            return report != null && isLicenseErrorReport(report);
        } catch (Exception e) {
            // just log
            log.info("Failed to read license warning for repository " + stashRepository.getName(), e);
            AppLogger.getLogger().info(e);
        }

        return false;
    }

    private boolean isLicenseErrorReport(org.tmatesoft.translator.util.ChangeSet report) {
        // trim also strips trailing whitespace, so the newline in the prefix must be followed by
        // text for a report to match.
        return report != null && report.getMessage().trim().startsWith("LICENSE ERROR:\n");
    }

}
