/*
 * Installs a registration key into a repository. install validates the key source, registers the
 * key, then copies the registration file into place. registerKey fills the repository settings
 * with key data and mirrors them into a registry store when one applies. It then runs a license
 * check over selected violation types, verifies the written stores, records the installation in
 * the system registry and reports counts to the progress listener. Unless forced, any violation
 * aborts before the stores are finalized; when forced, violations are only logged. replaceBinaries
 * moves an existing key file aside and restores it if the copy fails.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ProgressListener;
import org.tmatesoft.translator.command.RegistrationAction;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.crypto.LicenseStore;
import org.tmatesoft.translator.crypto.RegistrationException;
import org.tmatesoft.translator.crypto.RegistryUrl;
import org.tmatesoft.translator.crypto.RepositoryLicense;
import org.tmatesoft.translator.crypto.ViolationType;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.LicenseViolationException;
import org.tmatesoft.translator.util.LicensingLogger;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;
import com.shared.lib.core.errors.CoreException;
import org.tmatesoft.translator.util.FileUtils;

public class RegistrationInstaller extends RegistrationAction {

    /**
     * Starts as EMPTY; configure turns a null set through setProcess back into EMPTY.
     */
    private ProgressListener mode = ProgressListener.EMPTY;
    /**
     * When true, license violations found by registerKey do not stop registration.
     */
    private boolean forced = false;

    public RegistrationInstaller(@NotNull AbstractRepository repository) {
        super(repository);
    }

    protected RegistrationInstaller self() {
        return this;
    }

    public ProgressListener getMode() {
        return mode;
    }

    /**
     * Returns this so calls can be chained.
     */
    public RegistrationInstaller setProcess(ProgressListener mode) {
        this.mode = mode;
        return this;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /** Reads the key from the registration file, when one is set. */
    protected RegistrationInstaller configure() throws TranslatorException {
        if (getMode() == null) {
            setProcess(ProgressListener.EMPTY);
        }
        return (RegistrationInstaller) validateRegistration();
    }

    public void install() throws TranslatorException {
        // The order matters: a failure in configure or registerKey propagates, so the registration
        // file is never copied after a failed registration.
        configure();
        registerKey();
        replaceBinaries();
    }

    public void registerKey() throws TranslatorException {
        // Preconditions checked in turn: a key is present, the repository is installed, and the
        // key has an id.
        if (getRegistrationKey() == null) {
            throw TranslatorError.create("No registration key provided.");
        }
        if (!getRepository().hasFileThree()) {
            throw CommandException.create("%s is not yet installed at '%s'.", ProductVersion.getInstance().getReadableName(), getRepositoryRoot());
        }

        String key = getRegistrationKey().getKeyId();
        if (key == null) {
            throw TranslatorError.create("Invalid registration key.");
        }

        RegistrationSettings settings = getRepository().loadSettingsFully();
        // sameKey compares the key id with the settings' url value. Only when they differ is a new
        // start date stamped, so registering the same key again keeps its earlier start date.
        boolean sameKey = key.equals(settings.getUrl());
        RepositoryUuid repositoryUuid = settings.getRevision();
        // A repository without a stored identity gets one created and put into the settings; the
        // per-repository stores below are opened with it.
        if (repositoryUuid == null) {
            repositoryUuid = getRepository().createConfig();
            settings.setRevision(repositoryUuid);
        }
        settings.register(getRegistrationKey());

        if (!sameKey) {
            settings.setStartDate(key, new Date());
        }

        try {
            settings.setRevisionFor(key, getRegistrationKey().getRevision());
            settings.setMaxRevision(key, getRegistrationKey().getMaxRevision());
            settings.setLimit(key, getRegistrationKey().getLimit());
        } catch (RegistrationException e) {
            throw TranslatorException.wrap(e);
        }

        RegistryUrl registryUrl = null;

        // A standalone key uses the user registry location only when that location already holds
        // both this key's license and data for this repository. Otherwise registryUrl stays null
        // and only local settings are written. A non-standalone key always uses the system
        // location.
        if (getRegistrationKey().isStandalone()) {
            RegistryUrl activeRegistryUrl = getConfig().getUserLocation();
            boolean used = false;
            if (activeRegistryUrl != null) {
                LicenseStore licenseStore = getConfig().createRepositoryRoot(activeRegistryUrl);

                RepositoryLicense license = licenseStore.openLicense(key);
                RegistrationSettings repositorySettings = licenseStore.openRepository(repositoryUuid);
                
                used = license.exists() && repositorySettings.hasStoreData();
            }
            if (used) {
                registryUrl = activeRegistryUrl;
            }
            // no Registry location defined, use local key only
        } else {
            // not standalone, set appropriate Registry location
            registryUrl = getConfig().getSystemLocation();
        }

        RegistrationSettings settingsStore = null;
        RepositoryLicense license = null;
        if (registryUrl != null) {
            LicenseStore licenseStore = getConfig().createRepositoryRoot(registryUrl);
            
            settingsStore = licenseStore.openRepository(repositoryUuid);

            license = licenseStore.openLicense(key);

            try {
                // The store is cleared and the license saved before copying. A failure caused by
                // an IOException becomes the permission error; any other failure is rethrown as
                // is.
                settingsStore.clear();
                license.save();
            } catch (TranslatorException te) {
                AppLogger.getLogger().info(te);
                Throwable cause = te.getCause();
                if (cause != null && cause instanceof IOException) {
                    throw buildPermissionError();
                }
                throw te;
            }

            // Now copy original settings to Registry location
            settingsStore.copyFrom(settings);
            license.applyLicense(getRegistrationKey());
            license.applyRepositoryInfo(settings);

            // add reference to main store
            settings.addReference(registryUrl);
        }

        // Before replacing store, check the license
        License liceneCheck = getRepository().createChecker();
        liceneCheck.setForceCheck(true);
        liceneCheck.setLicenseData(settings);
        liceneCheck.setRepository(license);
        liceneCheck.setProduct(readInstalledVersion());

        // check license for these violations
        liceneCheck.enableCheck(ViolationType.SUPPORTED_VERSIONS_MISMATCH);
        liceneCheck.enableCheck(ViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED);
        liceneCheck.enableCheck(ViolationType.REPOSITORIES_LIMIT_EXCEEDED);
        liceneCheck.enableCheck(ViolationType.LICENSE_EXPIRED);
        liceneCheck.enableCheck(ViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH);

        // Each element is one violation, so an empty list means the key passed every enabled
        // check.
        List validationResult = liceneCheck.checkLicense();
        boolean keyInvalid = !validationResult.isEmpty();
        if (!isForced() && keyInvalid) {
            throw invalidKeyError(validationResult);
        }

        // at this point all files should exist, if it's not - element wasn't written successfully,
        // throw an appropriate exception to report and quit gracefully
        if (license != null && !license.exists()) {
            throw buildPermissionError();
        }
        if (settingsStore != null && !settingsStore.hasStoreData()) {
            throw buildPermissionError();
        }

        // if we're here, then everything should be OK and files can be removed now
        settings.delete();
        if (settingsStore != null)
            settingsStore.delete();
        if (license != null)
            license.commit();

        // Write message to log file regardless of possible invalidity.
        LicensingLogger licensingLogger = new LicensingLogger(getRepositoryUrl().getLicensingLogFile());
        licensingLogger.addViolations(validationResult);
        licensingLogger.flush();

        // register installation using registry
        registryUrl = getConfig().getSystemLocation();
        license = getConfig().createRepositoryRoot(registryUrl).openLicense(key);
        license.save();

        int currentActiveRepositories = license.getActiveRepositories().size();

        getMode().onProgress(getRegistrationKey(), settings.getMaxRevision(key), settings.getLimit(key), currentActiveRepositories);
    }

    @Nullable
    private ProductVersion readInstalledVersion() {
        try {
            File recordWithBinaries = getRepository().loadRepositoryInfo().getLocation().resolveExecutable(getRepositoryRoot());
            if (recordWithBinaries == null) {
                return null;
            }
            return ProductVersion.readFromDirectory(recordWithBinaries);
        } catch (Throwable th) {
            AppLogger.getLogger().info(th, "Failed to determine installed binaries version");
            return null;
        }
    }

    private void replaceBinaries() {
        File binary = getRegistrationFile();
        // With no registration file configured, there is nothing to copy.
        if (binary == null) {
            return;
        }

        File destinationPath = getRepositoryUrl().getRegistrationKeyFile();
        // Null when no key file exists yet or when moving it aside failed.
        File backup = backupExistingFile();
        try {
            FileUtils.copy(binary, destinationPath);
        } catch (CoreException e) {
            // A copy failure restores the backup and is not rethrown, so install still returns
            // normally.
            restoreBackup(backup);
        }
        if (backup != null) {
            // The backup is deleted after either outcome; a failure to delete it is only logged.
            try {
                FileUtils.deleteTree(backup);
            } catch (CoreException e) {
                AppLogger.getLogger().info(e);
            }
        }
    }

    @Nullable
    private File backupExistingFile() {
        File destinationPath = getRepositoryUrl().getRegistrationKeyFile();
        if (!destinationPath.exists()) {
            return null;
        }

        File backup;
        try {
            // The backup name comes from the key file's name plus a ".backup" suffix, in the same
            // directory, so the rename stays within one directory.
            backup = SVNFileUtil.createUniqueFile(destinationPath.getParentFile(), destinationPath.getName(), ".backup", false);
        } catch (SVNException e) {
            AppLogger.getLogger().info(e);
            return null;
        }

        try {
            // Moving the original aside frees the destination for the copy. If the move fails,
            // null is returned and nothing will be restored later.
            SVNFileUtil.rename(destinationPath, backup);
        } catch (SVNException e) {
            AppLogger.getLogger().info(e);
            return null;
        }

        return backup;
    }

    private void restoreBackup(@Nullable File backup) {
        if (backup == null) {
            return;
        }

        File binary = getRepositoryUrl().getRegistrationKeyFile();

        try {
            // The partial copy is deleted first so the rename back has a free target. Each step's
            // failure is only logged.
            FileUtils.deleteTree(binary);
        } catch (CoreException e) {
            AppLogger.getLogger().info(e);
        }

        try {
            SVNFileUtil.rename(backup, binary);
        } catch (SVNException e) {
            AppLogger.getLogger().info(e);
        }
    }

    private TranslatorException invalidKeyError(List violations) {
        // Carries the raw violation list so the caller can report each violation.
        return new LicenseViolationException("Invalid registration key provided:", violations);
    }

}
