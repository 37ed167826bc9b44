/*
 * Maps a repository root directory to the fixed paths used around it: most live in the root's
 * subgit directory, some in its .run subdirectory, and the db directory with its uuid file sits
 * directly under the root. Each getter builds a new File from the root on every call and touches
 * nothing on disk, so a path exists only if other code creates it. The layout also opens a
 * SubGitRepository over itself and supplies two RepositoryContext accessors, one over the main
 * config file and one over the run-directory copy.
 */
package org.tmatesoft.translator.setup;

import org.tmatesoft.translator.config.GitSettings;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * File layout of a repository with its "subgit" directory.
 */
public class RepositoryLayout implements BaseTranslator {

    private static final String SUBGIT_DIR_NAME = "subgit";
    private static final String LOGS_DIR_NAME = "logs";
    private static final String LIB_DIR_NAME = "lib";
    private static final String RUN_DIR_NAME = ".run";
    private static final String RUN_CONFIG_FILE_NAME = "config";

    private static final String CONFIG_FILE_NAME = "config";
    private static final String ERROR_FILE_NAME = "error";
    private static final String REPORT_FILE_NAME = "report";
    private static final String PID_FILE_NAME = "daemon.pid";
    private static final String TMP_DIR_NAME = "tmp";
    private static final String AUTHORS_FILE_NAME = "authors.txt";
    private static final String FORMAT_FILE_NAME = "format";
    private static final String INFO_FILE_NAME = "info";
    private static final String PASSWD_FILE_NAME = "passwd";
    private static final String SAMPLES_DIR_NAME = "samples";

    @SneakyThrows
    public static RepositoryLayout forDirectory(File rootDirectory) {
        try {
            final File dir = rootDirectory.getCanonicalFile();
            if (dir == null) {
                throw TranslatorException.create("'%s' path cannot be resolved.", rootDirectory);
            }
            return create(dir);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Keeps the path exactly as given, without canonicalizing it.
     */
    public static RepositoryLayout create(File rootDirectory) {
        return new RepositoryLayout(rootDirectory);
    }

    private final File rootDirectory;

    protected RepositoryLayout(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public SubGitRepository openRepository(PlatformEnvironment env) {
        return SubGitRepository.create(this, env);
    }

    @NotNull
    public File getSubgitDir() {
        return new File(getRootDir(), SUBGIT_DIR_NAME);
    }

    @NotNull
    public File getLogsDir() {
        return new File(getSubgitDir(), LOGS_DIR_NAME);
    }

    @NotNull
    public File getLibDir() {
        return new File(getSubgitDir(), LIB_DIR_NAME);
    }

    @NotNull
    public File getRunDir() {
        return new File(getSubgitDir(), RUN_DIR_NAME);
    }

    /**
     * Metadata shares the subgit directory, so the authors file lands at subgit/authors.txt.
     */
    @NotNull
    public File getMetaDir() {
        return getSubgitDir();
    }

    @NotNull
    public File getAuthorsFile() {
        return new File(getMetaDir(), AUTHORS_FILE_NAME);
    }

    /**
     * Unlike the run config, this path comes from GitSettings and is resolved against the root
     * itself, not against subgit.
     */
    @NotNull
    public File getConfigFile() {
        return new File(getRootDir(), GitSettings.getConfigPath());
    }

    @NotNull
    public File getRootDir() {
        return rootDirectory;
    }

    @NotNull
    public File getRunConfigFile() {
        return new File(getRunDir(), RUN_CONFIG_FILE_NAME);
    }

    @NotNull
    public File getErrorFile() {
        return new File(getSubgitDir(), ERROR_FILE_NAME);
    }

    public File getReportFile() {
        return new File(getRunDir(), REPORT_FILE_NAME);
    }

    @NotNull
    public File getPidFile() {
        return new File(getSubgitDir(), PID_FILE_NAME);
    }

    public File getFormatFile() {
        return new File(getSubgitDir(), FORMAT_FILE_NAME);
    }

    public File getInfoFile() {
        return new File(getRunDir(), INFO_FILE_NAME);
    }

    public File getTmpDir() {
        return new File(getSubgitDir(), TMP_DIR_NAME);
    }

    /**
     * The directory name comes from ProductVersion's registration key name rather than a constant.
     */
    public File getIdDir() {
        return new File(getSubgitDir(), ProductVersion.getInstance().getRegistrationKeyName());
    }

    public File findFile(OsType currentOs) {
        return null;
    }

    public File getBackupFile() {
        return null;
    }

    public File getTempFile() {
        return null;
    }

    public File findFileFor(OsType currentOs) {
        return null;
    }

    /**
     * db and its uuid file sit directly under the root, outside subgit.
     */
    public File getDbDir() {
        return new File(getRootDir(), "db");
    }

    public File getSpareFile() {
        return null;
    }

    /** Guards the licence check record; the same place as the local-mode layout's. */
    public File getLockFile() {
        return new File(getRunDir(), "lock");
    }

    /**
     * Each call creates a new accessor; nothing is cached.
     */
    public SettingsAccessor getStorageContext() {
        return RepositoryContext.resolveScope(this);
    }

    public SettingsAccessor getAltStorageContext() {
        return RepositoryContext.forSubgitLayout(this);
    }

    public File getUuidFile() {
        return new File(getDbDir(), "uuid");
    }

    public File getPasswdFile() {
        return new File(getSubgitDir(), PASSWD_FILE_NAME);
    }

    public File getSamplesDir() {
        return new File(getSubgitDir(), SAMPLES_DIR_NAME);
    }

    /**
     * Returns the same SubGitRepository as openRepository, typed as AbstractRepository.
     */
    public AbstractRepository openRepositoryFor(PlatformEnvironment env) {
        return openRepository(env);
    }
}
