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

    /** The configuration file. */
    default File getSettingsFile() {
        return getConfigFile();
    }

    default File getConfigPath() {
        return getConfigFile();
    }

    default File getRepositoryInfoFile() {
        return getInfoFile();
    }
}
