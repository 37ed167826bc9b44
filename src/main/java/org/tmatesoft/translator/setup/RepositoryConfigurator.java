/*
 * Links a Git repository to a Subversion repository by writing its configuration. Settings come
 * from fluent setters or from ConfigureArguments through applySettings. execute() then refuses a
 * repository that is already configured and registers an undo action for each file it creates or
 * replaces. It writes the authors and password files, fills a fresh RepositoryContext store and
 * saves it. The layout string picks the mapping routine: "directory", "auto" (which scans the SVN
 * repository with LayoutGenerator), or fixed trunk/branches/tags/shelves patterns. The static
 * prepareRepositoryDirectory separately makes sure a directory holds a bare Git repository.
 */
package org.tmatesoft.translator.setup;

import com.translation.core.api.mapping.authors.AuthorsFiles;
import com.bridge.core.lib.translation.SearchOrder;
import com.translation.core.api.mapping.authors.MappingException;
import com.bridge.core.lib.model.RepoLocation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.command.ConfigureArguments;
import org.tmatesoft.translator.command.IgnoreMatcher;
import org.tmatesoft.translator.command.file.DeleteFileAction;
import org.tmatesoft.translator.command.file.RenameAction;
import org.tmatesoft.translator.config.GitConfigWriter;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.config.PasswordEncoder;
import org.tmatesoft.translator.history.RepositoryConnectionFactory;
import org.tmatesoft.translator.core.layout.LayoutGenerator;
import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.AbstractRepositoryOptions;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;
import org.tmatesoft.translator.sync2.HookHost;
import org.tmatesoft.translator.sync2.PersonIdentProvider;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync2.SpoolLocations;
import org.tmatesoft.translator.auth.AuthenticationProvider;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.Messages;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryConfigurator extends AbstractRepositoryOptions {
    private RepoLocation sourceUrl;
    /**
     * Negative means no start revision; the getter turns every negative value into -1.
     */
    private long startRevision;

    /**
     * -1 means no limit; the setter turns any negative input into -1, and configureTranslation
     * then unsets the limit instead of writing it.
     */
    private int maxRevisions;
    /**
     * Used as the domain for generated author identities and as the configuration title;
     * resetDefaults sets it to localHostName().
     */
    private String svnPath;
    /**
     * Path handed to config.addPath in prepareTranslatorOptions; when null, the repository's
     * authors file path is used instead.
     */
    private File workingDirectory;
    private String trunkLocation;
    private String branchesLocation;
    private String tagsLocation;
    private String shelvesLocation;
    /**
     * Shared daemon directory; when non-null, execute() creates a DaemonHome there and
     * configureTranslation writes it as the work directory.
     */
    private File gitDirectory;

    /**
     * "directory" and "auto" select their own routines; any other value, null included, selects
     * configureRefMappings.
     */
    private String layout;

    private static final String APP_NAME = "subgit";
    private static final String DEFAULT_GROUP = "default";

    private static final String ENCODING = "UTF-8";

    public RepositoryConfigurator(SubGitRepository repo) {
        super(repo);
        // Gives the fields their defaults before any setter or applySettings call; layout and the
        // location fields stay null.
        resetDefaults();
    }

    public RepositoryConfigurator setSourceUrl(RepoLocation sourceUrl) {
        this.sourceUrl = sourceUrl;
        return this;
    }

    public RepoLocation getSourceUrl() {
        return sourceUrl;
    }

    public long getStartRevision() {
        // Folding every negative value to -1 lets callers test only for >= 0.
        if (startRevision < 0) {
            return -1;
        }
        return startRevision;
    }

    public RepositoryConfigurator setStartRevision(long startRevision) {
        this.startRevision = startRevision;
        return this;
    }

    public RepositoryConfigurator setMaxRevisions(int maxRevisions) {
        // For example, -5 is stored as -1, the same value as "unset".
        this.maxRevisions = maxRevisions < 0 ? -1 : maxRevisions;
        return this;
    }

    public RepositoryConfigurator setSvnPath(String svnPath) {
        this.svnPath = svnPath;
        return this;
    }

    public RepositoryConfigurator setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    private RepositoryConfigurator setGitDirectory(File gitDirectory) {
        this.gitDirectory = gitDirectory;
        return this;
    }

    public RepositoryConfigurator setTrunkLocation(String trunkLocation) {
        this.trunkLocation = trunkLocation;
        return this;
    }

    public RepositoryConfigurator setBranchesLocation(String branchesLocation) {
        this.branchesLocation = branchesLocation;
        return this;
    }

    public RepositoryConfigurator setTagsLocation(String tagsLocation) {
        this.tagsLocation = tagsLocation;
        return this;
    }

    public RepositoryConfigurator setShelvesLocation(String shelvesLocation) {
        this.shelvesLocation = shelvesLocation;
        return this;
    }

    public int getMaxRevisions() {
        return maxRevisions;
    }

    public String getSvnPath() {
        return svnPath;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public File getGitDirectory() {
        return gitDirectory;
    }

    public String getTrunkLocation() {
        return trunkLocation;
    }

    public String getBranchesLocation() {
        return branchesLocation;
    }

    public String getTagsLocation() {
        return tagsLocation;
    }

    public String getShelvesLocation() {
        return shelvesLocation;
    }

    public RepositoryConfigurator resetDefaults() {
        // Base defaults are applied first, then this class's own defaults.
        super.withDefaults();
        return setStartRevision(-1)
            .setMaxRevisions(-1)
            .setSvnPath(localHostName())
            .setWorkingDirectory(null);
    }

    /**
     * Most values override the current state only when the argument is non-null, but layout,
     * source URL and start revision are always overwritten, even with null.
     */
    public RepositoryConfigurator applySettings(ConfigureArguments settings) {
        super.configure(settings);

        final String svnPath = settings.getDefaultDomain();
        if ( svnPath != null ) {
            setSvnPath(svnPath);
        }

        final File authorsFile = settings.getAuthorsFile();
        if (authorsFile != null) {
            // The authors file argument becomes workingDirectory, which prepareTranslatorOptions
            // later adds to the configuration.
            setWorkingDirectory(authorsFile);
        }

        final File daemonDir = settings.getSharedDaemonDir();
        if (daemonDir != null) {
            setGitDirectory(daemonDir);
        }

        if (settings.getTrunkPath() != null) {
            setTrunkLocation(settings.getTrunkPath());
        }
        if (settings.getBranchesPath() != null) {
            setBranchesLocation(settings.getBranchesPath());
        }
        if (settings.getTagsPath() != null) {
            setTagsLocation(settings.getTagsPath());
        }
        if (settings.getShelvesPath() != null) {
            setShelvesLocation(settings.getShelvesPath());
        }
        setLayout(settings.getLayoutType());

        return setSourceUrl(settings.getSvnUrl())
            .setStartRevision(settings.getMinimalRevision());
    }

    public RepositoryConfigurator setLayout(String layout) {
        this.layout = layout;
        return this;
    }

    public String getLayout() {
      return layout;
    }

    @SneakyThrows
    public static File prepareRepositoryDirectory(File location) {
        if (location.isFile()) {
            throw CommandException.create(
                    "Cannot configure '%s', it is not a directory, it is a file.", location);
        }

        if (location.isDirectory()) {
            if (FileUtils.isEmpty(location)) {
                createBareRepository(location);
                return location;
            }

            // A null result means the non-empty directory holds no Git repository, which is
            // rejected below.
            final File gitDir = GitRepositoryLayout.findGitDir(location);
            if (gitDir != null) {
                // check bare repository
                final RepositoryBuilder builder = new RepositoryBuilder();

                // With mustExist set, a broken Git directory fails with IOException instead of
                // being created, and that failure is reported as "not a Git repository".
                builder.setMustExist(true);
                builder.setGitDir(gitDir);

                final Repository repository;
                try {
                    builder.setup();
                    repository = builder.build();
                } catch (IOException e) {
                    throw CommandException.create(
                            "Cannot configure '%s', it is not an empty directory, but not a Git repository.", location);
                }
                if (repository.isBare()) {
                    saveRepositoryConfig(repository);
                    repository.close();
                } else {
                    // The repository is closed before throwing, so the error path does not leave
                    // it open.
                    repository.close();
                    throw CommandException.create(
                            "Cannot configure Git repository at '%s', it is not bare.", location);
                }
            } else {
                throw CommandException.create(
                        "Cannot configure '%s', it is not an empty directory, but not a Git repository.", location);
            }
        } else {
            createBareRepository(location);
        }

        return location;
    }

    @SneakyThrows
    private static void createBareRepository(File location) {
        final RepositoryBuilder builder = new RepositoryBuilder();

        builder.setMustExist(false);
        builder.setGitDir(location);
        builder.setBare();

        final Repository repository;
        try {
            builder.setup();
            repository = builder.build();

            repository.create(true);
        } catch (IOException e) {
            throw CommandException.create(e,
                "Cannot create bare Git repository at '%s' : %s", location, e.getMessage());
        }
        // Runs only after create succeeded; a create failure has already thrown.
        saveRepositoryConfig(repository);
        repository.close();
    }

    /**
     * Applies FileUtils.configure to the repository config and saves it. A save failure is logged
     * at info and swallowed, so repository setup continues without those settings.
     */
    private static void saveRepositoryConfig(Repository repository) {
        try {
            final StoredConfig config = repository.getConfig();
            FileUtils.configure(config);
            config.save();
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
        }
    }

    /**
     * Order matters: validation runs before any change, undo actions are registered before the
     * files they cover are written, and the store is saved only after the last cancellation check.
     */
    @Override
    @SneakyThrows
    public void execute() {
        final File configFile = getRepositoryInfo().getConfigFile();
        if (configFile.isDirectory()) {
            throw TranslatorError.create(
                "Cannot create configuration file at '%s'; it is a directory.", configFile);
        }

        // forGitDir throwing ConfigException means no configuration exists; a non-null result
        // means one was found.
        SvnRepository svnRepository = null;
        try {
            svnRepository = SvnRepository.forGitDir(getRepositoryInfo().getRootDir());
        } catch (ConfigException e) {
            // it is not configured, GOOD
        }
        if (svnRepository != null) {
            // Same root means this repository is itself configured; a different root means it is
            // already linked to another one.
            if (svnRepository.getRootDir().equals(getRepositoryInfo().getRootDir())) {
                throw TranslatorError.create("Git repository at '%s' is already configured.",
                    getRepositoryInfo().getRootDir());
            }
            throw TranslatorError.create("Git repository at '%s' is already linked to SVN repository at '%s'.",
                getRepositoryInfo().getRootDir(),
                svnRepository.getRootDir());
        }

        // The local-mode check runs only on an existing, non-empty root, and a locator failure is
        // taken as "not configured".
        if (getRepositoryInfo().getRootDir().exists() && !FileUtils.isEmpty(getRepositoryInfo().getRootDir())) {
            BaseTranslator translator;

            try {
                translator = RepositoryLocator.find(getRepositoryInfo().getRootDir());
            } catch (TranslatorException e) {
                // it is not configured in local mode, GOOD
                translator = null;
            }
            if (translator != null && translator instanceof SvnRepository) {
                throw TranslatorError.create("Git repository at '%s' is already configured for local mode.",
                        getRepositoryInfo().getRootDir());
            }
        }

        // On rollback, a config file created by this run is deleted, and an existing one is
        // restored from its backup, which is also reported to the user.
        Backup configBackup = null;
        if (configFile.exists()) {
            configBackup = FileUtils.backupOf(configFile);
        }
        if (configBackup == null) {
            getStrategy().register(new DeleteFileAction(configFile));
        } else {
            getPolicy().userVisibleConfigBackup(configBackup);
            getStrategy().register(RenameAction.fromLayout(configBackup));
        }

        final GitRepositoryLayout layout = GitRepositoryLayout.forPath(getRepositoryInfo().getRootDir());
        // Null means no hosting service was recognized; the policy is told either way, and
        // setupCustomHooks later uses the value.
        final HookHost gitServer = layout.detectServerType();

        if (gitServer != null) {
            AppLogger.getLogger().info("Git repository is served by '%s' service.", gitServer);
        }
        getPolicy().gitRepositoryServiceDetected(gitServer);

        // The meta, subgit, logs and lib directories are created through the strategy, like the
        // other file changes.
        getStrategy().createDirectory(getRepositoryInfo().getMetaDir());
        getStrategy().createDirectory(getRepositoryInfo().getSubgitDir());
        getStrategy().createDirectory(getRepositoryInfo().getLogsDir());
        getStrategy().createDirectory(getRepositoryInfo().getLibDir());

        // Cancellation point after the directories exist and before any configuration file is
        // written.
        getCancellation().checkCancelled();

        final File libDir = getRepositoryInfo().getLibDir();
        final boolean isLibDirRegistered;

        // When enabled, the lib directory counts as registered only if an IgnoreMatcher exists and
        // ignores it. When disabled, it always counts. configureTranslation uses this to choose
        // between the lib directory and the class path.
        if (isEnabled()) {
            final IgnoreMatcher ignoreMatcher = IgnoreMatcher.forEnvironment(getTimeouts());
            isLibDirRegistered = ignoreMatcher != null && ignoreMatcher.isIgnored(libDir);
        } else {
            isLibDirRegistered = true;
        }

        final File authorsFile = getRepositoryInfo().getAuthorsFile();
        final Backup authorsFileBackup;
        boolean resetAuthorsMapping = false;

        if (authorsFile.exists()) {
            authorsFileBackup = FileUtils.backupOf(authorsFile);
        } else {
            authorsFileBackup = null;
        }
        // An existing authors file is backed up, and a rename action is registered so rollback can
        // restore it.
        if (authorsFileBackup != null) {
            getStrategy().register(RenameAction.fromLayout(authorsFileBackup));

            // A backed up authors file without any mapping entries is deleted at the end.
            try {
                // True when the backup holds no mapping entries. A read failure leaves it false,
                // so the backup is kept and reported.
                resetAuthorsMapping = !AuthorsFiles.read(authorsFileBackup.getBackupPath(), null).iterator().hasNext();
            } catch (MappingException e) {
                AppLogger.getLogger().info(e);
            }

            if (!resetAuthorsMapping) {
                // Authors file wasn't empty, so its backup is reported.
                getPolicy().authorsMappingBackup(authorsFileBackup);
            }
        }

        // In "auto" mode configureAutoMode writes the authors file later with the names it
        // discovers. Other modes write a header-only file here. writeAuthorsFile writes nothing if
        // the file still exists.
        if (!"auto".equals(getLayout())) {
            writeAuthorsFile(Collections.<String> emptyList(), getSvnPath());
        }

        final File passwordFile = getRepositoryInfo().getPasswdFile();
        // The delete action is registered before writing so rollback removes a password file
        // created by this run; an existing file is left alone.
        if (!passwordFile.exists()) {
            getStrategy().register(new DeleteFileAction(passwordFile));
            writePasswordFile(passwordFile);
        }

        // clearStore starts the store empty, so values read from an earlier store are not carried
        // over. Passing false turns offline mode off.
        RepositoryContext config = RepositoryContext.resolveScope(getRepositoryInfo());
        config.clearStore();
        prepareTranslatorOptions(config, false);

        if ("directory".equals(getLayout())) {
          configureDirectoryMode(config);
        } else if ("auto".equals(getLayout())) {
          configureAutoMode(config);
        } else {
          configureRefMappings(config);
        }

        // Runs after the layout routine, whichever one was chosen, so every mode gets the same
        // authentication group.
        configureDefaultGroup(config);

        // The store is passed as GitSettings for the pid file, revision limit, lib or class path
        // and work directory.
        configureTranslation(config.getStore(), libDir, isLibDirRegistered);

        setupCustomHooks(config, gitServer, layout.getHooksDir());

        /*
         * Last cancellation point before the configuration is written.
         */
        getCancellation().checkCancelled();
        // The store is saved and then reloaded from what was written.
        config.saveStore();
        config.reloadStore();

        final File samplesDir = getRepositoryInfo().getSamplesDir();
        // Existence is recorded before mkdirs, so the delete action is registered only when this
        // run created the samples directory.
        final boolean sampleDirExists = samplesDir.exists();
        samplesDir.mkdirs();
        getContext().installScripts();
        if (!sampleDirExists) {
            getStrategy().register(new DeleteFileAction(samplesDir));
        }

        getContext().clearStore();

        // Daemon directory creation failures are logged and do not fail the configuration.
        try {
            if (getGitDirectory() != null) {
                new DaemonHome(getGitDirectory()).createDirectories();
            }
        } catch (Exception e) {
            AppLogger.getLogger().info(e);
        }

        // An authors backup with no entries is deleted only at the very end, after the
        // configuration is saved. A deletion failure is only logged.
        if (resetAuthorsMapping) {
            try {
                SVNFileUtil.deleteFile(authorsFileBackup.getBackupPath());
            } catch (SVNException e) {
                AppLogger.getLogger().info(e);
            }
        }
    }

    /**
     * GitLab only: sets an override directory named custom_hooks beside the hooks directory. For
     * example, hooks at /srv/r.git/hooks give /srv/r.git/custom_hooks. Other hosts, and null,
     * leave the configuration unchanged.
     */
    private void setupCustomHooks(@NotNull final RepositoryContext config,
                                  @Nullable final HookHost hookHost,
                                  @NotNull final File hooksDir) {
        if (hookHost == HookHost.GITLAB) {
            config.getFirstEntry().setOverrideDirectory(new File(hooksDir.getAbsoluteFile().getParentFile(), "custom_hooks"));
        }
    }

    /**
     * Writes the encoded "passwd" section header, a line separator and one APP_NAME entry, in
     * UTF-8. A write failure is logged and does not stop configuration.
     */
    private void writePasswordFile(@NotNull File passwdFile) {
        final String yamlHeader = PasswordEncoder.encode(Messages.getInstance().getSectionHeader("passwd"));

        try {
            SVNFileUtil.writeToFile(passwdFile, yamlHeader + FileUtils.lineSeparator() +
                    APP_NAME + " " + "secret", ENCODING);
        } catch (SVNException e) {
            AppLogger.getLogger().info(e);
        }
    }

    private void configureRefMappings(RepositoryContext config) {
        config.getFirstEntry().setUrl(getSourceUrl());

        // The minimal revision is written only when a start revision was set (>= 0).
        if (getStartRevision() >= 0) {
            config.getFirstEntry().setMinimalRevision(getStartRevision());
        }

        config.getFirstEntry().setTrunk(getTrunkLocation() == null ? "trunk" + ":" + "refs/heads/master" :
                getTrunkLocation() + ":" + "refs/heads/master");
        config.getFirstEntry().setBranchPattern(getBranchesLocation() == null ? "branches" + "/" + "*" + ":" + "refs/heads/*" :
                getBranchesLocation() + "/" + "*" + ":" + "refs/heads/*");
        config.getFirstEntry().setTagPattern(getTagsLocation() == null ? "tags" + "/" + "*" + ":" + "refs/tags/*" :
                getTagsLocation() + "/" + "*" + ":" + "refs/tags/*");

        config.getFirstEntry().setShelvesPattern(getShelvesLocation() == null ? "shelves" + "/" + "*" + ":" + "refs/shelves/*" :
        getShelvesLocation() + "/" + "*" + ":" + "refs/shelves/*");

        setTimeouts(config);
    }

    /**
     * Maps the URL itself to master: the empty SVN path before the colon means no subdirectory,
     * and no branch, tag or shelves patterns are written.
     */
    private void configureDirectoryMode(RepositoryContext config) {
        config.getFirstEntry().setUrl(getSourceUrl());

        if (getStartRevision() >= 0) {
            config.getFirstEntry().setMinimalRevision(getStartRevision());
        }

        config.getFirstEntry().setTrunk(":" + "refs/heads/master");

        setTimeouts(config);
    }

    /**
     * Connects to the SVN repository through LayoutGenerator. Its result supplies the trunk,
     * branch, tag and shelves bindings, the excluded branches and paths, and the author names for
     * the authors file.
     */
    @SneakyThrows
    private void configureAutoMode(RepositoryContext config) {
        config.getFirstEntry().setUrl(getSourceUrl());

        final LocationSettings context = config.getFirstEntry();

        if (getStartRevision() >= 0) {
            context.setMinimalRevision(getStartRevision());
        }

        final LayoutGenerator generator = new LayoutGenerator();

        generator.setListener(getStore());
        generator.setRepositoryProvider(createConnectionFactory());
        generator.setGitDir(getLocation());

        generator.setUrl(getSourceUrl().toSvnUrl());
        // Values below 1 become 1, so a minimal revision of 0 scans from revision 1, and 500 scans
        // from 500.
        generator.setMinRevisions(Math.max(1, context.getMinimalRevision()));

        // The configured trunk location, which may be null, is passed with revision -1.
        generator.setPathAndRevision(getTrunkLocation(), -1);
        generator.setSettings(getCancellation());

        generator.generate();

        final RepositoryLayout layout = generator.getLayout();
        context.setTrunk(layout.getFetchBinding().toString());
        context.setBranchPatterns(toStringList(layout.getBranchesBindings()));
        context.setTagPatterns(toStringList(layout.getTagsBindings()));

        // The shelves pattern is written only when the generator found a shelves binding.
        if (layout.getShelvesBinding() != null) {
          context.setShelvesPattern(layout.getShelvesBinding().toString());
        }

        // setExcludeBranches is called once per excluded branch, and setExcludePath once per
        // excluded path.
        for (final String branch : layout.getExcludedBranches()) {
            context.setExcludeBranches(branch);
        }
        for (final String path : generator.getExcludedPaths()) {
            context.setExcludePath(path);
        }

        setTimeouts(config);

        writeAuthorsFile(generator.getAuthors(), getSvnPath());
    }

    /**
     * Does nothing if the authors file exists. Otherwise it registers a delete action and writes
     * the encoded "authors" header, then one "name = Full Name <email>" line per non-null name
     * whose identity PersonIdentProvider resolves. A null domain becomes "localhost"; other
     * domains are trimmed. A domain that is empty after trimming gives a header-only file.
     */
    private void writeAuthorsFile(Collection authorNames, final String domain) {
        final String usedDomain = domain == null ? "localhost" : domain.trim();

        final File authorsFile = getRepositoryInfo().getAuthorsFile();
        final SearchOrder provider = new PersonIdentProvider(usedDomain);

        if (!authorsFile.exists()) {
            getStrategy().register(new DeleteFileAction(authorsFile));

            final StringBuilder builder = new StringBuilder();
            builder.append(PasswordEncoder.encode(Messages.getInstance().getSectionHeader("authors")));
            builder.append(FileUtils.lineSeparator());

            if (!authorNames.isEmpty() && !"".equals(usedDomain)) {
                for (Object nameObject : authorNames) {
                    // Elements are cast to String, so the collection must hold only strings; null
                    // entries are skipped.
                    final String authorName = (String) nameObject;

                    if (authorName == null) {
                        continue;
                    }

                    final PersonIdent gitIdent = provider.getPersonIdent(authorName, usedDomain, new Date());

                    // Names with no resolved identity get no line.
                    if (gitIdent != null) {
                        builder.append(authorName);
                        builder.append(" = ");
                        builder.append(gitIdent.getName());
                        builder.append(" <");
                        builder.append(gitIdent.getEmailAddress());
                        builder.append(">");
                        builder.append(FileUtils.lineSeparator());
                    }
                }
            }
            try {
                SVNFileUtil.writeToFile(authorsFile, builder.toString(), ENCODING);
            } catch (SVNException e) {
                AppLogger.getLogger().info(e);
            }
        }
    }

    /**
     * Uses the context's credentials when present. Otherwise it uses SVNKit's default
     * authentication manager with an AuthenticationProvider(true) and a DefaultSVNOptions tunnel
     * provider. The returned factory opens one SVNRepository per requested URL and gives each of
     * them these two objects.
     */
    private RepositoryConnectionFactory createConnectionFactory() {
        final ISVNAuthenticationManager manager;
        final ISVNTunnelProvider provider;

        if (getContext().getCredentials() != null) {
            manager = getContext().getCredentials().getAuthenticationManager();
            provider = getContext().getCredentials().getTunnelProvider();
        } else {
            final DefaultSVNAuthenticationManager sharedManager =
                (DefaultSVNAuthenticationManager)SVNWCUtil.createDefaultAuthenticationManager();

            sharedManager.setAuthenticationProvider(new AuthenticationProvider(true));

            manager = sharedManager;
            provider = new DefaultSVNOptions();
        }

        return new RepositoryConnectionFactory() {
            @SneakyThrows
            public SVNRepository createRepository(SVNURL location) {
                final SVNRepository repository;

                try {
                    repository = SVNRepositoryFactory.create(location);
                    // Spool settings from the context are applied to each new connection.
                    SpoolLocations.applySpoolLocation(repository, getContext(), null);

                    // Bridges this command's cancellation into SVNKit: any exception from the
                    // check becomes an SVNCancelException with the CANCELLED code.
                    repository.setCanceller(new ISVNCanceller() {
                        public void checkCancelled() throws SVNCancelException {
                            try {
                                getCancellation().checkCancelled();
                            } catch (Exception e) {
                                // checks throw CancelledException without declaring it
                                throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
                            }
                        }
                        });
                } catch (SVNException e) {
                    // A failure caused by cancellation is rethrown as CancelledException, and any
                    // other SVNException is wrapped as a TranslatorException.
                    if (e.getCause() instanceof SVNCancelException) {
                        throw new CancelledException(e.getMessage());
                    }
                    throw TranslatorException.wrap(e);
                }

                // Authentication and tunnel provider are set only after creation and canceller
                // setup succeeded.
                repository.setAuthenticationManager(manager);
                repository.setTunnelProvider(provider);

                return repository;
            }
        };
    }

    /**
     * Converts each binding with toString into a raw list, keeping order; a null element would
     * throw NullPointerException.
     */
    private static List toStringList(Collection list) {
        final List result = new ArrayList();

        for (Object listed : list) {
            result.add(listed.toString());
        }
        return result;
    }

    /**
     * Writes fixed values to the first location entry: fetch interval 60, connect timeout 300,
     * read timeout 600, HTTP spooling off, and Git commit time not kept. Every layout routine
     * calls this.
     */
    private void setTimeouts(RepositoryContext config) {
        config.getFirstEntry().setFetchInterval(60L);

        config.getFirstEntry().setConnectTimeout(300L);
        config.getFirstEntry().setReadTimeout(600L);
        config.getFirstEntry().setHttpSpooling(false);
        config.getFirstEntry().setKeepGitCommitTime(false);
    }

    /**
     * Points the first location at the "default" auth group and gives that group the repository's
     * password file. If SVNKit finds a default configuration directory, the group is written
     * disabled with that directory; otherwise it is written enabled.
     */
    private void configureDefaultGroup(RepositoryContext config) {
        config.getFirstEntry().setAuthFiles(Collections.singletonList(DEFAULT_GROUP));

        config.createDescriptor(DEFAULT_GROUP).setPasswdFile(getRepositoryInfo().getPasswdFile());

        final File defaultConf = SVNWCUtil.getDefaultConfigurationDirectory();

        if (defaultConf != null) {
            config.createDescriptor(DEFAULT_GROUP).setEnabled(false);
            config.createDescriptor(DEFAULT_GROUP).setDirectory(defaultConf);
        } else {
            config.createDescriptor(DEFAULT_GROUP).setEnabled(true);
        }
    }

    /**
     * The flag becomes offline mode. The working directory, or the authors file when none is set,
     * is added as a path with flag false. The title is the SVN path setting and the description is
     * the encoding.
     */
    private RepositoryContext prepareTranslatorOptions(RepositoryContext config, boolean remember) {
        config.setOfflineMode(remember);
        config.setLogDirectory(getRepositoryInfo().getLogsDir());

        config.addPath(getWorkingDirectory() != null ? getWorkingDirectory() : getRepositoryInfo().getAuthorsFile(), false);

        config.setTitle(getSvnPath());
        config.setDescription(ENCODING);

        return config;
    }

    /**
     * Writes the lib directory when it is registered, and this program's class path otherwise. A
     * max-revision limit of -1 is unset instead of written.
     */
    private void configureTranslation(GitSettings git, File location, boolean registered) {
        // The pid file is always written; the work directory only when gitDirectory is set.
        final GitConfigWriter writer = new GitConfigWriter(git);

        writer.setPidFile(getRepositoryInfo().getPidFile());

        if (getMaxRevisions() < 0) {
            writer.unsetMaxRevisions();
        } else {
            writer.setMaxRevisions(getMaxRevisions());
        }

        if (registered) {
            writer.setLibDirectory(location);
        } else {
            writer.setBinariesDirectory(getTimeouts().getClassPathModel().asString());
        }

        if (getGitDirectory() != null) {
            writer.setWorkDirectory(getGitDirectory());
        }
    }

    /**
     * Both base-class hooks delegate to this class's versions, so callers that hold an
     * AbstractRepositoryOptions get the same behavior.
     */
    @Override
    public AbstractRepositoryOptions configure(ConfigureArguments settings) {
        return applySettings(settings);
    }

    @Override
    public AbstractRepositoryOptions withDefaults() {
        return resetDefaults();
    }
}
