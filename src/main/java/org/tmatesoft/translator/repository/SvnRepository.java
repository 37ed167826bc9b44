package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * File layout of a Subversion repository on this machine whose hooks run the translator (local
 * mode): the repository's own directories (format, db, conf, hooks, locks) and the control
 * directory "subgit" beside them. For root /srv/svn: the configuration is /srv/svn/conf/subgit.conf
 * (beside the repository's own configuration, so it never looks like a mirror's subgit/config), logs
 * are in /srv/svn/subgit/logs, the pre-commit hook is /srv/svn/hooks/pre-commit.
 */
public class SvnRepository implements BaseTranslator {

    private static final String SUBGIT_DIR_NAME = "subgit";
    private static final String HIDDEN_SUBGIT_DIR_NAME = ".subgit";
    private static final String RUN_DIR_NAME = ".run";
    private static final String CONF_DIR_NAME = "conf";
    private static final String CONFIG_FILE_NAME = "subgit.conf";
    private static final String RUN_CONFIG_FILE_NAME = "config";

    @NotNull
    private final File rootDir;

    private SvnRepository(@NotNull File rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * The repository at the canonical form of the path, so two spellings of one root give the same
     * files.
     *
     * @throws TranslatorException if the path cannot be resolved
     */
    @NotNull
    public static SvnRepository forPath(@NotNull File rootDir) throws TranslatorException {
        try {
            return new SvnRepository(rootDir.getCanonicalFile());
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "'%s' path cannot be resolved.", rootDir);
        }
    }

    /** The repository at the absolute form of the path; never fails. */
    @NotNull
    public static SvnRepository forAbsolutePath(@NotNull File rootDir) {
        return new SvnRepository(rootDir.getAbsoluteFile());
    }

    /**
     * The configured Subversion repository a Git repository of local mode belongs to: the nearest
     * directory above the Git directory that is a Subversion repository with a translator
     * configuration.
     *
     * @throws ConfigException if no such repository encloses the Git directory
     */
    @NotNull
    public static SvnRepository forGitDir(@NotNull File gitDir) throws ConfigException {
        File start;
        try {
            start = gitDir.getCanonicalFile();
        } catch (IOException e) {
            start = gitDir.getAbsoluteFile();
        }
        for (File dir = start.getParentFile(); dir != null; dir = dir.getParentFile()) {
            SvnRepository repository = new SvnRepository(dir);
            if (repository.isSvnRepository() && repository.getConfigFile().isFile()) {
                return repository;
            }
        }
        throw new ConfigException(gitDir, "Git repository at '%s' is not linked to a Subversion repository.", gitDir);
    }

    /** True when the root holds a Subversion repository: its "format" file and "db" directory. */
    public boolean isSvnRepository() {
        return new File(rootDir, "format").isFile() && getDbDir().isDirectory();
    }

    public SvnTranslatorRepository openRepository(PlatformEnvironment env) {
        return SvnTranslatorRepository.open(this, env);
    }

    public AbstractRepository openRepositoryFor(PlatformEnvironment env) {
        return openRepository(env);
    }

    @NotNull
    public File getRootDir() {
        return rootDir;
    }

    /** The repository's FSFS storage. */
    @NotNull
    public File getSvnDir() {
        return getDbDir();
    }

    @NotNull
    public File getDbDir() {
        return new File(rootDir, "db");
    }

    @NotNull
    public File getHooksDir() {
        return new File(rootDir, "hooks");
    }

    @NotNull
    public File getLocksDir() {
        return new File(rootDir, "locks");
    }

    @NotNull
    public File getUuidFile() {
        return new File(getDbDir(), "uuid");
    }

    @NotNull
    public File getSubgitDir() {
        return new File(rootDir, SUBGIT_DIR_NAME);
    }

    /** Where a control directory kept hidden lives until it is moved into place. */
    @NotNull
    public File getHiddenSubgitDir() {
        return new File(rootDir, HIDDEN_SUBGIT_DIR_NAME);
    }

    @NotNull
    public File getMetaDir() {
        return getSubgitDir();
    }

    /** The repository's own configuration directory. */
    @NotNull
    public File getConfDir() {
        return new File(rootDir, CONF_DIR_NAME);
    }

    @NotNull
    public File getConfigFile() {
        return new File(getConfDir(), CONFIG_FILE_NAME);
    }

    /** The configuration file the user edits. */
    @NotNull
    public File getSubgitConfFile() {
        return getConfigFile();
    }

    @NotNull
    public File getAuthorsFile() {
        return new File(getConfDir(), "authors.txt");
    }

    @NotNull
    public File getPasswdFile() {
        return new File(getMetaDir(), "passwd");
    }

    @NotNull
    public File getLogsDir() {
        return new File(getSubgitDir(), "logs");
    }

    @NotNull
    public File getLibDir() {
        return new File(getSubgitDir(), "lib");
    }

    @NotNull
    public File getSamplesDir() {
        return new File(getSubgitDir(), "samples");
    }

    @NotNull
    public File getTmpDir() {
        return new File(getSubgitDir(), "tmp");
    }

    @NotNull
    public File getRunDir() {
        return new File(getSubgitDir(), RUN_DIR_NAME);
    }

    @NotNull
    public File getRunConfigFile() {
        return new File(getRunDir(), RUN_CONFIG_FILE_NAME);
    }

    @NotNull
    public File getInfoFile() {
        return new File(getRunDir(), "info");
    }

    @NotNull
    public File getReportFile() {
        return new File(getRunDir(), "report");
    }

    @NotNull
    public File getLockFile() {
        return new File(getRunDir(), "lock");
    }

    @NotNull
    public File getErrorFile() {
        return new File(getSubgitDir(), "error");
    }

    @NotNull
    public File getPidFile() {
        return new File(getSubgitDir(), "daemon.pid");
    }

    @NotNull
    public File getFormatFile() {
        return new File(getSubgitDir(), "format");
    }

    /** The registration key file of this repository. */
    @NotNull
    public File getIdDir() {
        return new File(getSubgitDir(), ProductVersion.getInstance().getRegistrationKeyName());
    }

    @Nullable
    public File findFile(OsType currentOs) {
        return null;
    }

    @Nullable
    public File findFileFor(OsType currentOs) {
        return null;
    }

    @Nullable
    public File getBackupFile() {
        return null;
    }

    @Nullable
    public File getTempFile() {
        return null;
    }

    @Nullable
    public File getSpareFile() {
        return null;
    }

    /** The settings of the configuration file, one location per [git "NAME"] section. */
    public SettingsAccessor getStorageContext() {
        return RepositoryConfig.resolveScope(this);
    }

    /** The settings of the copy of the configuration the installed translator runs with. */
    public SettingsAccessor getAltStorageContext() {
        return RepositoryConfig.forFile(this, getRunConfigFile());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SvnRepository && rootDir.equals(((SvnRepository) o).rootDir);
    }

    @Override
    public int hashCode() {
        return rootDir.hashCode();
    }

    @Override
    public String toString() {
        return rootDir.getPath();
    }
}
