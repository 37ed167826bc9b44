package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.List;

import com.bridge.core.lib.model.RepoLocation;
import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.command.ConfigureArguments;
import org.tmatesoft.translator.command.file.DeleteFileAction;
import org.tmatesoft.translator.config.GitConfigWriter;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.config.PasswordEncoder;
import org.tmatesoft.translator.sync2.AbstractRepositoryOptions;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.Messages;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Configures a Subversion repository on this machine for translation (local mode): detects its
 * translation roots and writes the control directory with one Git location per root, e.g. a
 * repository with /trunk, /branches and /tags gets [git "default"] repository = .git.
 */
public class RepositoryInstaller extends AbstractRepositoryOptions {

    private long minimalRevision = -1;
    @Nullable
    private File sharedDaemonDir;

    public RepositoryInstaller(@NotNull SvnTranslatorRepository repository) {
        super(repository);
    }

    @NotNull
    private SvnTranslatorRepository getRepository() {
        return (SvnTranslatorRepository) getContext();
    }

    @Override
    public AbstractRepositoryOptions configure(ConfigureArguments arguments) {
        minimalRevision = arguments.getMinimalRevision();
        sharedDaemonDir = arguments.getSharedDaemonDir();
        return this;
    }

    /**
     * A configured repository is refused. A missing repository is created. Every file written is
     * registered with the strategy, so a failed configure can be undone.
     */
    @Override
    public void execute() throws TranslatorException {
        SvnTranslatorRepository repository = getRepository();
        SvnRepository paths = repository.getPaths();
        File configFile = paths.getConfigFile();
        if (configFile.exists()) {
            throw TranslatorError.create("Subversion repository at '%s' is already configured; see '%s'.", paths.getRootDir(), configFile);
        }

        repository.backupFile(getStrategy());
        long minimal = repository.checkMinimalRevision(minimalRevision, null);
        getCancellation().checkCancelled();

        List locations = repository.detectLocations(RepoLocation.fromFile(paths.getRootDir()), getPolicy(), getCancellation());
        getCancellation().checkCancelled();

        createDirectory(paths.getSubgitDir());
        createDirectory(paths.getLogsDir());
        writeAuthorsFile(paths.getAuthorsFile());

        RepositoryConfig config = RepositoryConfig.resolveScope(paths);
        config.setLogDirectory(paths.getLogsDir());
        config.addPath(paths.getAuthorsFile(), false);

        GitConfigWriter daemon = new GitConfigWriter(config.getStore());
        daemon.setDefaultJvmOptions();
        daemon.setPidFile(paths.getPidFile());
        daemon.setLibDirectory(paths.getLibDir());
        // --shared-daemon: install registers the repository with the daemon of this directory
        if (sharedDaemonDir != null) {
            daemon.setWorkDirectory(sharedDaemonDir);
        }

        for (Object item : locations) {
            GitLocation location = (GitLocation) item;
            LocationSettings entry = config.findEntry(location.getName());
            entry.setRepository(location.getGitPath());
            entry.setTranslationRoot(location.getSvnPath());
            entry.setTrunk(location.getSvnBasePath() + ":" + LocationSettings.defaultTrunkRef);
            entry.setBranchPattern(location.getSvnDirectory() + "/*:" + LocationSettings.defaultBranchesRef);
            entry.setTagPattern(location.getSvnRoot() + "/*:" + LocationSettings.defaultTagsRef);
            entry.setShelvesPattern(location.getSvnPrefix() + "/*:" + LocationSettings.defaultShelvesRef);
            if (minimal > 0) {
                entry.setMinimalRevision(minimal);
            }
        }

        // Last cancellation point before the configuration is written.
        getCancellation().checkCancelled();
        getStrategy().register(new DeleteFileAction(configFile));
        config.saveStore();
        repository.clearStore();
    }

    /** The strategy creates a missing directory and registers its removal. */
    private void createDirectory(@NotNull File dir) {
        getStrategy().createDirectory(dir);
    }

    /** A new authors file holds only the commented header; an existing one is kept. */
    private void writeAuthorsFile(@NotNull File authorsFile) throws TranslatorException {
        if (authorsFile.exists()) {
            return;
        }
        String header = PasswordEncoder.encode(Messages.getInstance().getSectionHeader("authors"));
        try {
            FileUtils.writeBytes(authorsFile, (header + FileUtils.lineSeparator()).getBytes("UTF-8"));
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw TranslatorException.wrap(e);
        }
        getStrategy().register(new DeleteFileAction(authorsFile));
    }
}
