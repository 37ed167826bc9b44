package org.tmatesoft.translator.sync2;

import java.io.File;

import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.PlatformEnvironment;

/**
 * The files of a translated repository: its control directory, configuration, logs, daemon files,
 * and the repository opened over them.
 */
public interface BaseTranslator {

    AbstractRepository openRepository(PlatformEnvironment env);

    File getSubgitDir();

    File getLogsDir();

    File getLibDir();

    File getRunDir();

    File getMetaDir();

    File getAuthorsFile();

    File getConfigFile();

    File getRootDir();

    File getRunConfigFile();

    File getErrorFile();

    File getReportFile();

    File getPidFile();

    File getFormatFile();

    File getInfoFile();

    File getTmpDir();

    File getIdDir();

    File findFile(OsType currentOs);

    File getBackupFile();

    File getTempFile();

    File findFileFor(OsType currentOs);

    File getDbDir();

    File getSpareFile();

    File getLockFile();

    SettingsAccessor getStorageContext();

    SettingsAccessor getAltStorageContext();

    File getUuidFile();

    File getPasswdFile();

    File getSamplesDir();

    AbstractRepository openRepositoryFor(PlatformEnvironment env);
    /** The root directory of the repository. */
    default File getDirectory() {
        return getRootDir();
    }

    default File getRootDirectory() {
        return getRootDir();
    }

    default File getLogsDirectory() {
        return getLogsDir();
    }

    default File getTmpDirectory() {
        return getTmpDir();
    }

    default File getRuntimeDirectory() {
        return getRunDir();
    }

    /** The copy of the configuration file the installed translator runs with (see AbstractRepository.install). */
    default File getSettingsFile() {
        return getRunConfigFile();
    }

    default File getConfigPath() {
        return getConfigFile();
    }

    default File getRepositoryInfoFile() {
        return getInfoFile();
    }

    /** The repository this layout belongs to, opened for the platform. */
    default AbstractRepository forPlatform(PlatformEnvironment env) {
        return openRepository(env);
    }

    /** The Subversion repository's storage directory. */
    default File getSvnDir() {
        return getDbDir();
    }

    /** The Subversion side's root directory. */
    default File getRepositoryPath() {
        return getRootDir();
    }

    /** Where the sample scripts (authors, credential helper) are installed. */
    default File getScriptDirectory() {
        return getSamplesDir();
    }

    /** Per-install temporary files: cleared on install, removed on purge. */
    default File getHooksDirectory() {
        return getTmpDir();
    }

    /** The error report of the last failure: removed on install, verify and uninstall. */
    default File getLayoutFile() {
        return getErrorFile();
    }

    /** Present once the translator is installed: the run configuration that install writes. */
    default File getStateFile() {
        return getRunConfigFile();
    }

    /** The settings of the configuration file. */
    default SettingsAccessor getSettings() {
        return getStorageContext();
    }

    /** A platform-specific file of the installation, or null when there is none. */
    default File getPlatformFile(OsType osType) {
        return findFileFor(osType);
    }

    /** The file whose text identifies the repository (its UUID). */
    default File getTextFile() {
        return getUuidFile();
    }

    /** The registration key file installed into the repository. */
    default File getRegistrationKeyFile() {
        return getIdDir();
    }

    /** The log of licence checks. */
    default File getLicensingLogFile() {
        return new File(getLogsDir(), "licensing.log");
    }
}
