/*
 * Manages a local Subversion repository directory that a translator mirrors into Git locations. It
 * can create the repository, validate it, map its detected roots to GitLocation objects, install
 * or remove hook scripts, choose the first sync direction, list files the current user cannot
 * write, and uninstall under an exclusive lock. Most methods start from getDir(), getPaths() and
 * the LaunchConfiguration returned by loadRepositoryInfo(), all inherited from AbstractRepository,
 * and reload that configuration on each call rather than caching it. The static initializer must
 * run before any local URL is opened, which class loading guarantees.
 */
package org.tmatesoft.translator.repository;

import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.RepoLocation;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSCommitter;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.command.ConfigureListener;
import org.tmatesoft.translator.command.InstallArguments;
import org.tmatesoft.translator.command.LicenseListener;
import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.command.WorkingCopyMover;
import org.tmatesoft.translator.command.file.DeleteFileAction;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.command.file.ForceDeleteAction;
import org.tmatesoft.translator.command.file.InitAction;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.AbstractRepositoryOptions;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.CleanupOption;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.HookFiles;
import org.tmatesoft.translator.sync2.RepositoryLocation;
import org.tmatesoft.translator.sync2.RepositoryLock;
import org.tmatesoft.translator.sync2.RepositoryUuid;
import org.tmatesoft.translator.sync2.RootLayout;
import org.tmatesoft.translator.sync2.SpoolLocations;
import org.tmatesoft.translator.sync2.Toggle;
import org.tmatesoft.translator.sync2.TranslationRoot;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnTranslatorRepository extends AbstractRepository {

    /**
     * Ends with a slash, so a ref name can be appended directly to form a full ref path.
     */
    public static final String SVN_REFS_PREFIX = "refs/svn/";

    /**
     * Delegates to open(File, PlatformEnvironment) with the running platform's environment; it
     * opens the repository and performs no matching test of its own.
     */
    @NotNull
    public static SvnTranslatorRepository matchesRootPath(@NotNull File rootDir) {
        return open(rootDir, PlatformEnvironment.forCurrentPlatform());
    }

    @NotNull
    @SneakyThrows
    public static SvnTranslatorRepository open(@NotNull File rootDir, @NotNull PlatformEnvironment environment) {
        return open(SvnRepository.forPath(rootDir), environment);
    }

    @NotNull
    public static SvnTranslatorRepository open(BaseTranslator context, PlatformEnvironment environment) {
        return new SvnTranslatorRepository(context, environment);
    }

    /**
     * Private, so instances come only from the open factories, and each one carries its
     * environment and translator context into AbstractRepository.
     */
    private SvnTranslatorRepository(@NotNull BaseTranslator context, @NotNull PlatformEnvironment environment) {
        super(environment, context);
    }

    /** The file layout of the Subversion repository and its control directory. */
    @NotNull
    public SvnRepository getPaths() {
        // The cast assumes the base class was given an SvnRepository layout, which open(File, ...)
        // guarantees by building it with SvnRepository.forPath; any other layout would throw
        // ClassCastException.
        return (SvnRepository) getLayout();
    }

    /**
     * Checks whether repository home directory contains valid Subversion
     * repository.
     * 
     * @return true if repository is good
     */
    public boolean isHomeCurrent() {
        // Returns false without opening a session when the directory is missing; otherwise
        // validity is decided by whether testConnection succeeds against the file URL of the
        // directory.
        File svnDir = getDir();

        if (!svnDir.isDirectory()) {
            return false;
        }

        SVNRepository repo = null;
        try {
            repo = SVNRepositoryFactory.create(RepoLocation.fromFile(svnDir).toSvnUrl());

            repo.testConnection();

            return true;
        } catch (SVNException e) {
            // Failure is logged at info level and turned into false rather than rethrown, so
            // callers can use this as a plain check.
            AppLogger.getLogger().info("SVN repository does not exist: %s", e.getMessage());
        } finally {
            // Closes the session on both the success and the failure path.
            if (repo != null) {
                repo.closeSession();
            }
        }

        return false;
    }

    /**
     * Creates the Subversion repository directory if needed.
     * 
     * @param operation
     *            Receives the actions that undo the changes made.
     */
    @SneakyThrows
    public void backupFile(@Nullable final FileOperation operation) {

        // A null operation is replaced by NO_OP so the register calls below need no null checks.
        final FileOperation realOperation = operation != null ? operation : FileOperation.NO_OP;

        File dir = getDir();

        // DeleteFileAction is registered only when this call created the directory, so an undo
        // never removes a directory that existed before.
        if (!dir.exists()) {
            FileUtils.mkdirs(dir);
            realOperation.register(new DeleteFileAction(dir));
        }

        // An initialized directory that fails the repository check is rejected instead of being
        // overwritten.
        if (isInitialized()) {
            if (!isHomeCurrent()) {
                throw CommandException.create("'%s' directory already exists and it is not a Subversion repository.", dir);
            }
        }

        // Covers a freshly created directory and an existing uninitialized one. After creation,
        // ForceDeleteAction is registered so an undo also removes the repository contents; for a
        // new directory both undo actions end up registered.
        if (!isHomeCurrent()) {
            isNotConfigured();
            realOperation.register(new ForceDeleteAction(dir));
        }
    }

    /**
     * Creates a new Subversion repository in the repository directory.
     * 
     * @throws TranslatorException If the repository cannot be created.
     */
    @SneakyThrows
    public void isNotConfigured() {
        // The repository is first built in a temporary directory named after the program and only
        // then copied into getDir(), so a failed creation leaves no partial repository in the
        // target.
        File dir = getDir();
        File repoDir = null;

        try {
            repoDir = SVNFileUtil.createTempDirectory(ProductVersion.getInstance().getProgramName());
            // Per SVNKit's createLocalRepository(path, enableRevisionProperties, force), revision
            // property changes stay disabled and force is set.
            SVNRepositoryFactory.createLocalRepository(repoDir, false, true);
            SVNFileUtil.copy(repoDir, dir, false, false);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // Runs on success and on failure, so the temporary copy is always removed.
            SVNFileUtil.deleteAll(repoDir, true);
        }
    }

    /**
     * Checks minimal revision value.
     * 
     * @param minimalRevision
     *            The provided option value.
     * @param svnUrl
     *            Optional Subversion URL.
     * @return -1 if no minimal revision is provided, the value itself
     *         otherwise.
     * @throws TranslatorError If minimal revision is more than the repository has.
     */
    @SneakyThrows
    long checkMinimalRevision(final long minimalRevision, @Nullable final RepoLocation svnUrl) {
        // Zero or negative means no minimal revision was given: -1 is returned without contacting
        // the repository. For example, 0 gives -1, 5 with a latest revision of 10 gives 5, and 5
        // with a latest revision of 3 throws.
        if (minimalRevision <= 0) {
            return -1;
        }

        SVNRepository svn = null;

        try {
            // The URL comes from SpoolLocations.loadOrUse, given the optional svnUrl and the
            // repository directory.
            RepoLocation location = SpoolLocations.loadOrUse(svnUrl, getDir());
            RepoLocation url = location;

            svn = SVNRepositoryFactory.create(url.toSvnUrl());

            SettingsAccessor paths = getPaths().getStorageContext();

            // The spool location is applied only when the storage root directory exists, because
            // ConfigLoader reads its configuration from there.
            if (paths.getRootDirectory().exists()) {
                LaunchConfiguration config = ConfigLoader.load(paths);
                SpoolLocations.applySpoolLocation(svn, this, config);
            }

            long latestRevision = svn.getLatestRevision();

            if (latestRevision < minimalRevision) {
                throw TranslatorError.create("Minimal revision %s exceeds the latest repository revision %s.", minimalRevision, latestRevision);
            }
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (svn != null) {
                svn.closeSession();
            }
        }

        return minimalRevision;
    }

    /**
     * List GitLocation objects for this Subversion repository.
     * 
     * @return the resulting object
     * @throws TranslatorException If something is wrong.
     */
    List detectLocations(RepoLocation location, ConfigureListener listener, CancellationCheck shutdownCheck) throws TranslatorException {
        // The listener's finish callback sits in finally, so it is always called, even when layout
        // detection throws, and then receives whatever was collected as a read-only view.
        List<GitLocation> result = new ArrayList<GitLocation>();

        listener.startLocationsDetection();

        try {
            final List<TranslationRoot> locations = RootLayout.create(SpoolLocations.loadOrUse(location, getDir()), shutdownCheck).getRoots();
            // Exactly one root maps to the single default location. Zero roots fall into the loop
            // below and produce an empty list.
            if (locations.size() == 1) {
                result.add(createLocation(locations.get(0)));
            } else {
                Set<String> names = new HashSet<String>();
                for (TranslationRoot rootLocation : locations) {
                    // The names set makes each short name unique. A root whose short name is "x"
                    // maps to "git/x.git", which GitLocation.getDirectory resolves against the
                    // repository directory.
                    String name = RootLayout.pickShortName(names, rootLocation.getName());
                    names.add(name);
                    String gitPath = "git/" + name + ".git";
                    result.add(new GitLocation(this, name, gitPath, rootLocation));
                }
            }
        } finally {
            listener.finishLocationsDetection(Collections.unmodifiableList(result));
        }

        return result;
    }

    /**
     * Creates a single GitLocation for one of the possible context.
     * 
     * @return GitLocation which is supposed to mirror all the repository.
     */
    @NotNull
    GitLocation createLocation(TranslationRoot single) {
        // The path ".git" is relative, so GitLocation.getDirectory places this Git repository
        // directly inside the Subversion repository directory.
        return new GitLocation(this, "default", ".git", single);
    }

    /**
     * Moves the hidden working directory into place and repairs the layout of
     * the Git repositories.
     * 
     * @throws TranslatorException If something is wrong.
     */
    public void relocate() throws TranslatorException {
        // Both directories come from the layout. WorkingCopyMover moves the hidden directory's
        // content to the subgit directory.
        File hiddenDir = getPaths().getHiddenSubgitDir();
        File subgitDir = getPaths().getSubgitDir();

        WorkingCopyMover moveWorker = new WorkingCopyMover(this);

        moveWorker.setSourceDir(hiddenDir);
        moveWorker.setTargetDir(subgitDir);
        moveWorker.relocate();

        // Layout repair runs only when the hidden directory is still a directory after the move,
        // and then covers every location returned by listAll().
        if (hiddenDir.isDirectory()) {
            for (org.tmatesoft.translator.sync2.GitLocation location : (List<org.tmatesoft.translator.sync2.GitLocation>) listAll()) {
                location.repairLayout();
            }
        }
    }

    /** @return reader */
    @Override
    @NotNull
    public RepositoryLocation getReader() {
        // Reloads the launch configuration each time, so the reader reflects the current
        // configuration files.
        return RepositorySync.create(this, loadRepositoryInfo());
    }

    /** @return backend */
    @Override
    @NotNull
    public AbstractRepositoryOptions getBackend() {
        // Each call returns a new installer bound to this repository; nothing is cached.
        return new RepositoryInstaller(this);
    }

    @Override
    @NotNull
    public BaseCommand getHookDirectory() {
        // Each call returns a new rebuilder bound to this repository.
        return new RepositoryRebuilder(this);
    }

    @Override
    public BaseCommand getLayoutDirectory() {
        // Each call returns a new post-rebuilder bound to this repository.
        return new RepositoryPostRebuilder(this);
    }

    /**
     * Installs the hook scripts when they are missing or out of date.
     * 
     * @throws TranslatorException If something is wrong.
     */
    public void syncMetadata(final FileOperation operation) throws TranslatorException {
        // operation is used without a null check, so callers must pass a real FileOperation,
        // unlike backupFile.
        LaunchConfiguration info = loadRepositoryInfo();
        boolean debug = info.isDebug();
        String locationName = info.getLocation().getExecutableName();

        ClassPath classPath = ClassPath.parse(getDir(), locationName);
        HookFiles files = HookFiles.create(getDir(), getContext().getOsType(), info);

        // Hooks are installed by default. Only when the class path entry is a directory are they
        // skipped if BaseCommand.needsUpdate reports that the hook file is current relative to
        // that directory.
        boolean syncHooks = true;

        if (ClassPath.isDirectoryEntry(getDir(), locationName)) {
            File javaLibrariesFiles = ClassPath.resolveFile(getDir(), locationName);
            syncHooks = BaseCommand.needsUpdate(javaLibrariesFiles, files.getHookFile());
        }

        if (syncHooks) {
            boolean quiet = info.isQuiet();
            files.install(classPath, info.getArguments(), debug, quiet);

            // InitAction is registered only when hooks were actually installed, so the operation
            // records just what this call changed.
            operation.register(new InitAction(getDir(), getContext(), info));
        }

    }

    /**
     * Detects sync direction.
     * 
     * @param rootDir
     * @param minimalSvnRevision
     * @param preferG2S
     * @return An instance of Direction class that determines where to sync next
     *         revisions.
     * @throws TranslatorError If both the Subversion and a Git repository contain data.
     * @throws TranslatorException If an exceptional situation arises.
     */
    @NotNull
    public Direction detectSyncDirection(File rootDir, long minimalSvnRevision, boolean preferG2S, LaunchConfiguration launch) throws TranslatorException {
        // A non-null rootDir or preferG2S decides GIT_TO_SVN before any location is inspected;
        // launch is not read in the shown body.
        if (rootDir != null) {
            return Direction.GIT_TO_SVN;
        }
        if (preferG2S) {
            return Direction.GIT_TO_SVN;
        }

        // The first location that shows changes on either side decides the direction. For example,
        // Subversion changes without Git changes return SVN_TO_GIT, and the reverse returns
        // GIT_TO_SVN.
        for (org.tmatesoft.translator.sync2.GitLocation location : (List<org.tmatesoft.translator.sync2.GitLocation>) listAll()) {
            File gitPath = location.getGitPath();

            // A location that is not yet a Git repository can only block, never decide: a file at
            // its path or a non-empty, non-bare directory is an error, and anything else is
            // skipped.
            if (!location.isGitRepository()) {
                if (gitPath.isFile()) {
                    throw TranslatorError.create("Wrong Git repository path is specified in '%s'.", getPaths().getSubgitConfFile());
                }
                if (gitPath.isDirectory() && !FileUtils.isBareOrEmpty(gitPath)) {
                    throw TranslatorError.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.",
                            gitPath);
                }
                continue;
            }

            boolean svnHasChanges;
            try {
                svnHasChanges = location.checkRemote((SvnAuthenticationManagerFactory) null).isUpdated();
            } catch (Throwable e) {
                // the Subversion side counts as non-empty when a minimal revision is given
                svnHasChanges = minimalSvnRevision > 0;
            }

            boolean gitHasChanges = location.checkLocalChanges().hasChanges();

            // Data on both sides cannot be merged, so the error message carries the install
            // command that rebuilds the Git repositories.
            if (svnHasChanges && gitHasChanges) {
                throw TranslatorError.create("Both Subversion repository '%s'\nand Git repository '%s'\nare not empty and cannot be synchronized.\n\nRun the following command to rebuild Git repositories from scratch:\n\t%s install %s %s",
                        getDir(), location.getGitPath(), ProductVersion.getInstance().getScriptName(),
                        InstallArguments.installModeOption.getFlagName(), getDir());
            }
            if (svnHasChanges) {
                return Direction.SVN_TO_GIT;
            }
            if (gitHasChanges) {
                return Direction.GIT_TO_SVN;
            }
        }

        // Also reached when there are no locations or when none of them has changes on either
        // side.
        return Direction.SVN_TO_GIT;
    }

    @NotNull
    public List getNonWritableSvnFiles() {
        // Subversion directories are collected first, then the files of each Git location;
        // filtering by canWrite happens once at the end, and the elapsed time is logged.
        long start = System.currentTimeMillis();
        List nonWritableSvnFiles = new ArrayList();
        collectSvnNonWritable(nonWritableSvnFiles);
        List<org.tmatesoft.translator.sync2.GitLocation> gitLocations = listAll();

        for (org.tmatesoft.translator.sync2.GitLocation location : gitLocations) {
            location.addGitFiles(nonWritableSvnFiles);
        }
        // Only the entries this user cannot write stay in the list.
        nonWritableSvnFiles.removeIf(file -> ((File) file).canWrite());
        long finish = System.currentTimeMillis();
        AppLogger.getLogger().info("Non writable svn files lookup took %s milliseconds", finish - start);
        return Collections.unmodifiableList(nonWritableSvnFiles);
    }

    @NotNull
    private List collectSvnNonWritable(List pushToHere) {
        // A null argument gets a fresh list, so the return value always holds the collected
        // directories.
        if (pushToHere == null) {
            pushToHere = new ArrayList();
        }

        File dir = getPaths().getRootDir();
        FSFS fsfs = new FSFS(dir);
        // If the youngest revision cannot be read, the error is logged and revision 0 is used to
        // locate the directories.
        long youngestRevision = 0;
        
        try {
            youngestRevision = fsfs.getYoungestRevision();
        } catch (SVNException e) {
            AppLogger.getLogger().info(e);
        }

        // This is the parent of the file that holds the youngest revision, which is the directory
        // where that revision is stored.
        File revisionsDir = fsfs.getNewRevisionFile(youngestRevision).getParentFile();

        // Only non-empty directories are added; an empty directory leaves nothing to check for
        // write access.
        if (!FileUtils.isEmpty(revisionsDir)) {
            pushToHere.add(revisionsDir);
        }

        File revisionsPropsDir = fsfs.getNewRevisionPropertiesFile(youngestRevision).getParentFile();

        if (!FileUtils.isEmpty(revisionsPropsDir)) {
            pushToHere.add(revisionsPropsDir);
        }

        File dbRevsDir = fsfs.getDBRevsDir();

        if (!FileUtils.isEmpty(dbRevsDir)) {
            pushToHere.add(dbRevsDir);
        }

        File currentDir = fsfs.getRevisionPropertiesRoot();

        if (!FileUtils.isEmpty(currentDir)) {
            pushToHere.add(currentDir);
        }

        return pushToHere;
    }

    @NotNull
    public List getNonWritableGitFiles() {
        long start = System.currentTimeMillis();
        List nonWritableGitFiles = new ArrayList();
        // Any failure to load the configuration yields an empty list, and no lookup is done.
        LaunchConfiguration info = null;
        try {
            info = loadRepositoryInfo();
        } catch (Exception e) {
            return Collections.EMPTY_LIST;
        }
        
        Set<LocationOptions> references = info.getReferences();

        for (LocationOptions options : references) {
            // One Git location is built for each configured reference, so the result also covers
            // references that listAll() might not return.
            org.tmatesoft.translator.sync2.GitLocation location = new org.tmatesoft.translator.sync2.GitLocation(this, info, options);
            location.addGitFiles(nonWritableGitFiles);
        }

        nonWritableGitFiles.removeIf(file -> ((File) file).canWrite());
        long finish = System.currentTimeMillis();
        AppLogger.getLogger().info("Non writable git files lookup took %s milliseconds", finish - start);
        return Collections.unmodifiableList(nonWritableGitFiles);
    }

    public void updateWritableFiles() {
        // SVN-side paths go to setExecutable with true and Git-side paths with false. The db,
        // locks and hooks directories are always included, and the subgit directory only when it
        // exists.
        List updatableSvnDirectories = new ArrayList();

        updatableSvnDirectories.add(getPaths().getDbDir());
        updatableSvnDirectories.add(getPaths().getLocksDir());
        updatableSvnDirectories.add(getPaths().getHooksDir());
        File svnLibDir = getPaths().getSubgitDir();

        if (svnLibDir.exists()) {
            updatableSvnDirectories.add(svnLibDir);
        }

        getContext().setExecutable(true, (File[])updatableSvnDirectories.toArray(new File[updatableSvnDirectories.size()]));

        LaunchConfiguration info = loadRepositoryInfo();

        List updatableGitDirectories = new ArrayList();
        updatableGitDirectories.add(info.getWorkDirectory());
        updatableGitDirectories.add(info.getDataDirectory().getParentFile());

        // The home directory of the configured location is included only if it exists. Its pid
        // lock file is included likewise, while its parent is always added.
        File plotRunnerMarker = info.getLocation().getHome();

        if (plotRunnerMarker.exists()) {
            updatableGitDirectories.add(plotRunnerMarker);
        }

        File pidFile = PidFile.lockFileFor(plotRunnerMarker);

        if (pidFile.exists()) {
            updatableGitDirectories.add(pidFile);
        }

        updatableGitDirectories.add(plotRunnerMarker.getParentFile());
        getContext().setExecutable(false, (File[])updatableGitDirectories.toArray(new File[updatableGitDirectories.size()]));
    }

    @Override
    public void uninstall(boolean cleanupBackup, LicenseListener licenseListener, RevisionListener revisionListener, @Nullable CancellationCheck cancellationCheck) throws TranslatorException {
        // Null listener and cancellation arguments are replaced by their no-op defaults, so the
        // rest of the method calls them without checks.
        if (licenseListener == null) {
            licenseListener = LicenseListener.EMPTY;
        }

        if (cancellationCheck == null) {
            cancellationCheck = CancellationCheck.NONE;
        }

        // Uninstall is refused on a directory that fails the repository check.
        if (!isHomeCurrent()) {
            throw CommandException.create("'%s' is not a Subversion repository.", getDir());
        }

        boolean svnChanged = false;

        /* Lock first. */
        RepositoryLock lock = null;

        LaunchConfiguration info;
        try {
            // The configuration is taken from loadRepositoryInfo when hasFileTwo() holds,
            // otherwise from the resolved scope when hasFileOne() holds, otherwise it stays null
            // and no lock is taken and no daemon is stopped.
            if (hasFileTwo()) {
                info = loadRepositoryInfo();
            } else if (hasFileOne()) {
                info = ConfigLoader.load(RepositoryConfig.resolveScope(getPaths()));
            } else {
                info = null;
            }

            if (info != null) {
                // A null lock means exclusive access was not obtained, which is an error rather
                // than a reason to continue unlocked.
                lock = acquireLock(info.getLocation(), revisionListener, cancellationCheck);

                if (lock == null) {
                    throw TranslatorError.create("Failed to obtain exclusive lock on '%s'.", getDir());
                }

                DaemonClient client = new DaemonClient(info.getLocation(), getPaths().getRootDir(), getContext(), cancellationCheck, "uninstall command");

                boolean terminated = client.shutdown(true, 30000, revisionListener);

                // When the daemon does not stop, the method returns early: finally still releases
                // the lock, but neither license report below is sent.
                if (!terminated) {
                    /* Can't do any clean up. */
                    return;
                }
            }

            final EnumSet<CleanupOption> options;

            // cleanupBackup selects either every CleanupOption or none.
            if (cleanupBackup) {
                options = EnumSet.allOf(CleanupOption.class);
            } else {
                options = EnumSet.noneOf(CleanupOption.class);
            }

            writeBranchLayout(info, options, licenseListener);

            // Each step ORs into svnChanged, so the report says "removed" if any step changed
            // something. syncRefs removes the hook scripts.
            svnChanged |= syncRefs(info);
            svnChanged |= hasChanges();
        } finally {
            // The lock is released even on failure. mergeChangeFlags below runs after the release,
            // and info may be null at that point.
            if (lock != null) {
                lock.release();
            }
        }

        if (cleanupBackup) {
            svnChanged |= mergeChangeFlags(info);
        }

        if (svnChanged) {
            licenseListener.reportRemovedFromSubversion();
        } else {
            licenseListener.reportAlreadyRemovedFromSubversion();
        }
    }

    @Override
    protected void prepareInstall(@NotNull Toggle duplicateLayoutControl) throws TranslatorException {
        // The configuration is loaded from the resolved scope, and the minimal revision for
        // validation comes from getLatestRevision.
        LaunchConfiguration info = ConfigLoader.load(RepositoryConfig.resolveScope(getPaths()));

        long minimalRevision = getLatestRevision(info);

        for (org.tmatesoft.translator.sync2.GitLocation location : (List<org.tmatesoft.translator.sync2.GitLocation>) listBranches(info)) {
            // These path checks match the ones in detectSyncDirection: a file, or a non-empty,
            // non-bare directory at the Git path, stops the install.
            if (!location.isGitRepository()) {
                File gitPath = location.getGitPath();

                if (gitPath.isFile()) {
                    throw TranslatorError.create("Wrong Git repository path is specified in '%s'.", getPaths().getSubgitConfFile());
                } else if (gitPath.isDirectory() && !FileUtils.isBareOrEmpty(gitPath)) {
                    throw TranslatorError.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.", gitPath);
                }
            }

            location.validateConfig(minimalRevision, false);

            // Layout conflicts are reported only when the toggle is on, once per branch location.
            if (duplicateLayoutControl.getValue()) {
                reportLayoutConflicts(info, getPaths(), location.getGitSettings(), null);
            }
        }
    }

    /**
     * Creates a RepositoryUuid that can be used to match the repository.
     * 
     * @return RepositoryUuid identifying the repository.
     * @throws TranslatorException If something unfortunate happens.
     */
    @NotNull
    @Override
    public RepositoryUuid createConfig() throws TranslatorException {
        // A missing or unreadable UUID file stops the command, because the repository identity
        // cannot be derived without it.
        String repositoryUuid = readUuid(getPaths().getUuidFile());

        if (repositoryUuid == null) {
            throw TranslatorException.create("Failed to fetch repository UUID.");
        }

        return RepositoryUuid.fromSeed(repositoryUuid);
    }

    /**
     * Bytes are decoded as UTF-8 and trimmed, so a trailing newline in the file is dropped. An
     * empty or null read, or a read or decoding error, is logged and returns null.
     */
    private String readUuid(File from) {
        try {
            byte[] bytes = FileUtils.readBytes(from);
            if (bytes != null && bytes.length > 0) {
                return new String(bytes, "UTF-8").trim();
            }

            AppLogger.getLogger().info("Failed to read repository UUID from '%s'", from);
        } catch (CoreException tex) {
            AppLogger.getLogger().info(tex);
        } catch (UnsupportedEncodingException ueex) {
            AppLogger.getLogger().info(ueex);
        }

        return null;
    }

    /**
     * info may be null; it is passed to HookFiles.create unchanged. The result is true only when
     * remove reports that it changed the hooks directory; cleanup runs either way.
     */
    boolean syncRefs(@Nullable LaunchConfiguration info) {
        HookFiles files = HookFiles.create(getDir(), getContext().getOsType(), info);
        boolean changed;

        changed = files.remove(getPaths().getHooksDir());
        files.cleanup();

        return changed;
    }

    static {
        // Runs once at class load. FSRepositoryFactory.setup registers local file URLs, which
        // isHomeCurrent and checkMinimalRevision open through SVNRepositoryFactory.create.
        // Auto-unlock is also enabled for the FSFS committer.
        FSRepositoryFactory.setup();
        FSCommitter.setAutoUnlock(true);
    }
}
