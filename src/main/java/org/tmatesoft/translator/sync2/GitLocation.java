/*
 * Links one Git repository to its SVN translation configuration and runs two-way synchronization
 * between them. A GitLocation is built either from explicit settings or by locating the SVN
 * configuration from a Git directory and picking the LocationOptions entry whose Git root matches.
 * sync() reads local Git ref changes (checkLocalChanges) and remote SVN revisions (checkRemote),
 * then chooses fetch only, push only, or a recovery path that fetches, pushes the detected
 * unsynced batch, fetches again and pushes the rest. Most operations open a short-lived
 * RepositorySession through openRepositorySession and close it in a finally block, and the fetch
 * and push paths set and reset the process-wide JGit window cache around their work. Unsynced Git
 * changes are stored as refs and as a note under unsyncedRefName, so findRefByName and updateRef
 * can reload and amend them later.
 */
package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.CoreException;
import com.shared.lib.core.errors.SyncCancelledException;
import com.bridge.core.lib.translation.SvnRemoteException;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.GitConfigEditor;
import com.bridge.core.lib.translation.LocalMapping;
import com.bridge.core.lib.translation.PathMapping;
import com.shared.git.core.util.PathUtil;
import com.bridge.core.lib.translation.RemoteMapping;
import com.bridge.core.lib.translation.RepositoryFiles;
import com.bridge.core.lib.translation.RepositoryOptions;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.SpecStore;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.TranslationSpec;
import com.bridge.core.lib.translation.TreeEditor;
import com.bridge.core.lib.translation.SearchOrder;
import com.bridge.core.lib.translation.EditorCallback;
import com.bridge.core.lib.translation.PathFilter;
import com.bridge.core.lib.translation.CancellationHandler;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.translation.LimitPolicy;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.model.RefUpdates;
import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.translation.RepositorySession;
import com.bridge.core.lib.translation.RevisionEntry;
import com.bridge.core.lib.translation.RevisionScanner;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.SectionName;
import com.bridge.core.lib.translation.SvnSyncRequest;
import com.bridge.core.lib.translation.SyncFlags;
import com.bridge.core.lib.translation.SyncRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.tmatesoft.translator.core.layout.CommitAuthorCollector;
import org.tmatesoft.translator.util.CompareUtils;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.command.InstallListener;
import org.tmatesoft.translator.command.file.CleanupAction;
import org.tmatesoft.translator.command.file.DeleteFileAction;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.command.file.RenameAction;
import org.tmatesoft.translator.command.file.SyncAction;
import org.tmatesoft.translator.command.file.TranslateAction;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.MirrorType;
import org.tmatesoft.translator.config.PushPolicy;
import org.tmatesoft.translator.config.SyncMode;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.refs.GraphException;
import org.tmatesoft.translator.refs.PushOperations;
import org.tmatesoft.translator.graph.RefChange;
import org.tmatesoft.translator.graph.IndexProvider;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefIndexBuilder;
import org.tmatesoft.translator.refs.RefLookup;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.refs.RefSnapshot;
import org.tmatesoft.translator.refs.RefSnapshotBuilder;
import org.tmatesoft.translator.refs.RefSource;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.repository.SvnTranslatorRepository;
import org.tmatesoft.translator.setup.MirrorSync;
import org.tmatesoft.translator.setup.TranslationListener;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.HookSettings;
import org.tmatesoft.translator.util.LongRange;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.RangeSet;
import org.tmatesoft.translator.util.RefRejectedException;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.InvalidSvnConfigException;

public class GitLocation {

    /**
     * Delegates to the private constructor, which finds the SVN configuration from the Git
     * directory rather than taking it as an argument.
     */
    public static GitLocation open(GitRepositoryLayout layout, PlatformEnvironment baseInfo) {
        return new GitLocation(layout, baseInfo);
    }

    /**
     * Notes ref for unsynced-change batches; saveUnsyncedNote, updateRef and findRefByName each
     * open a ResolutionNote on it, so all three read and write the same stored state.
     */
    public static final GitRef unsyncedRefName = GitRef.parse("refs/notes/subgit/unsynced");

    /**
     * Same section and key names as the literals that updateRepositoryConfig passes to
     * RepositoryOptions.setValue when it records the relative SVN path.
     */
    public static final String translatorSection = "translator";
    public static final String pathKey = "path";

    /**
     * Reflog messages: translateRef logs the first when it moves a mapped ref, and applyRefChanges
     * logs the second when it deletes a ref whose source is gone.
     */
    private static final String refUpdatedMessage = "Reference was updated to reflect SVN state";
    private static final String refDeletedMessage = "Reference was deleted to reflect SVN state";

    /**
     * Committer name for the PersonIdent that writeRefs and updateRef build to sign
     * unsynced-change refs and notes.
     */
    public static final String committerName = ProductVersion.getInstance().getReadableName();
    public static final String supportEmail = "support@vendor.example";
    /**
     * Filter handed to the fetch request in configureSession when the location does not opt into
     * PathFilter.DEFAULT.
     */
    public static final PathFilter defaultFilter = new RejectAllFilter();

    /**
     * Opened SVN-side repository; its layout, environment and repository directory back
     * getSvnConfig, getSvnInfo and the hook helpers.
     */
    @NotNull
    private final AbstractRepository svnLocation;
    @NotNull
    private final LaunchConfiguration settings;
    /**
     * Entry from settings.getReferences() that describes this Git repository; layout, encoding,
     * minimal revision and most per-location switches are read from it.
     */
    private final LocationOptions gitSettings;
    /**
     * Layout of the Git directory; getGitPath and the hook directory lookups go through it.
     */
    private final GitRepositoryLayout gitDir;
    /**
     * Computed once per instance by hasDuplicatePaths; when true, findLatestRevision scans
     * revisions instead of reading the root entry's revision directly.
     */
    private final boolean pathConflict;

    /**
     * Optional author search order; when set, configureSession and doSync use it in place of
     * gitSettings.getAuthorMapping().
     */
    @Nullable
    private SearchOrder authCache;

    /**
     * The caller supplies the SVN repository and both settings objects; only the Git layout and
     * the path-conflict flag are derived here.
     */
    public GitLocation(@NotNull AbstractRepository svnLocation,
                       @NotNull LaunchConfiguration settings,
                       @NotNull LocationOptions gitSettings) {
        this.svnLocation = svnLocation;
        this.settings = settings;
        this.gitSettings = gitSettings;
        this.gitDir = GitRepositoryLayout.forPath(gitSettings.getGitRepositoryRoot());
        this.pathConflict = hasDuplicatePaths(settings);
    }

    @SneakyThrows
    private GitLocation(@NotNull GitRepositoryLayout layout, @NotNull PlatformEnvironment platformEnvironment) {
        this.gitDir = layout;

        AbstractRepository repo;
        BaseTranslator svnConfig;
        try {
            svnConfig = RepositoryLocator.find(layout.getGitDir());
            repo = svnConfig.openRepository(platformEnvironment);
        } catch (Exception e) {
            svnConfig = svnRepository();
            repo = SvnTranslatorRepository.open(svnConfig, platformEnvironment);
        }

        this.svnLocation = repo;
        this.settings = repo.loadRepositoryInfo();

        // Both sides are canonicalized so that symbolic links or relative segments in a configured
        // root still compare equal; canonicalFile falls back to the absolute path when
        // canonicalization fails.
        File gitPath01 = canonicalFile(getGitPath());
        LocationOptions selectedRepository = null;
        // The loop does not stop at the first match, so if several entries point at the same
        // canonical Git root, the last one in iteration order is selected.
        for (LocationOptions repository : (Set<LocationOptions>) settings.getReferences()) {
            File gitPath = canonicalFile(repository.getGitRepositoryRoot());
            if (gitPath01.equals(gitPath)) {
                selectedRepository = repository;
            }
        }
        // No entry points at this Git directory, so the SVN configuration is not linked to it and
        // construction stops.
        if (selectedRepository == null) {
            throw new ConfigException(gitPath01, "Invalid git repository configuration: svn repository at '%s' is not linked to git repository at '%s'",
                    svnConfig.getRootDir(), getGitPath());
        }

        this.gitSettings = selectedRepository;
        // Computed only after settings is loaded, because the check compares translation roots
        // across every configured location.
        this.pathConflict = hasDuplicatePaths(settings);
    }

    @Nullable
    public SearchOrder getAuthCache() {
        return authCache;
    }

    public void setAuthCache(@Nullable SearchOrder authCache) {
        this.authCache = authCache;
    }

    @NotNull
    public AbstractRepository getSvnLocation() {
        return svnLocation;
    }

    public GitRepositoryLayout getGitDir() {
        return gitDir;
    }

    public BaseTranslator getSvnConfig() {
        return svnLocation.getLayout();
    }

    @NotNull
    public PlatformEnvironment getSvnInfo() {
        return svnLocation.getEnvironment();
    }

    public LocationOptions getGitSettings() {
        return gitSettings;
    }

    @NotNull
    public LaunchConfiguration getSettings() {
        return settings;
    }

    private boolean isPathConflict() {
        return pathConflict;
    }

    public File getGitPath() {
        return gitDir.getGitDir();
    }

    public boolean gitDirExists() {
        // Reports false for a missing path and for a plain file at that path.
        return getGitPath().isDirectory();
    }

    /**
     * The directory is deleted first and only then registered as a DeleteFileAction; if deletion
     * throws, nothing is registered.
     */
    @SneakyThrows
    public void deleteGitDir(FileOperation fileOperation) {
        RepositoryFiles.deleteDirectory(getGitPath());
        fileOperation.register(new DeleteFileAction(getGitPath()));
    }

    @NotNull
    public Backup getGitLock() {
        // Returns FileUtils' Backup for the Git path; deleteSvnDirectory0 later removes the backup
        // through FileUtils.removeBackup.
        return FileUtils.getBackup(getGitPath());
    }

    /**
     * Runs three independent checks, each throwing on failure: layout roots with an empty SVN
     * part, the path encoding name, and the location's minimal revision against the global one.
     */
    @SneakyThrows
    public void validateConfig(long globalMinimalRevision, boolean localMirrorEnabled) {
        // Only when localMirrorEnabled is false are roots with an SVN path of "" or "." collected,
        // and all of them are listed in one error rather than reported one by one.
        if (!localMirrorEnabled) {
            List<RootInfo> emptyRoots = new ArrayList<RootInfo>();
            for (RootInfo root : gitSettings.getLayout().getRoots()) {
                if ("".equals(root.getSvnPath()) ||
                        ".".equals(root.getSvnPath())) {
                    emptyRoots.add(root);
                }
            }

            if (!emptyRoots.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Repository layout has an option with empty SVN part:\n\n");
                for (RootInfo root : emptyRoots) {
                    builder.append("  ").append(root).append("\n");
                }
                builder.append("\nThese options are not allowed in local mirror mode; please use remote mirror mode instead.");

                throw InvalidSvnConfigException.create(builder.toString());
            }
        }

        String charsetName = gitSettings.getPathEncoding();
        // The value "none", in any letter case, turns off path encoding, so no charset lookup is
        // done for it.
        if (!"none".equalsIgnoreCase(charsetName)) {
            try {
                // Charset.forName raises UnsupportedCharsetException for a valid name the JVM
                // lacks and IllegalCharsetNameException for a malformed name; each gets its own
                // message.
                Charset.forName(charsetName);
            } catch (UnsupportedCharsetException e) {
                throw TranslatorError.create(e, "Unsupported path encoding '%s', check '%s' file.", charsetName, getSvnConfig().getConfigFile());
            } catch (IllegalCharsetNameException e) {
                throw TranslatorError.create(e, "Illegal path encoding '%s', check '%s' file.", charsetName, getSvnConfig().getConfigFile());
            }
        }

        // A negative global revision turns this check off. Example: with global 100, a location
        // minimal revision of 120 is rejected, while 100 or 0 passes.
        if (globalMinimalRevision >= 0 &&
                gitSettings.getMinimalRevision() > globalMinimalRevision) {
            throw new InvalidSvnConfigException(svnLocation.getRepositoryDir(),
                    "Minimal revision specified in '%s' can't be larger than the latest SVN revision (%s).", getSvnConfig().getConfigFile(), globalMinimalRevision);
        }
    }

    /**
     * Entry point for one sync cycle; recoveryMode decides whether divergence on both sides throws
     * or is resolved automatically.
     */
    public void sync(@NotNull PushPolicy recoveryMode,
                            boolean checkRemotePaths,
                            @Nullable SvnAuthenticationManagerFactory authFactory,
                            @Nullable SyncListener listener,
                            @Nullable CancellationCheck cancelled) throws TranslatorException {
        MirrorType mirrorMode = getSettings().getMirrorType();
        SyncMode failSafeMode = getSettings().getSyncMode();

        AppLogger.getLogger().info("Sync started for git location '%s', mirror mode: %s, recovery mode: %s, fail-safe mode: %s",
                gitSettings.getLocationId(), mirrorMode, recoveryMode, failSafeMode);

        // Null listener and cancellation check are swapped for no-op objects so the rest of the
        // cycle can call them without null checks.
        if (listener == null) {
            listener = SyncListener.NO_OP;
        }
        if (cancelled == null) {
            cancelled = CancellationCheck.NONE;
        }

        // Local Git state is read before the SVN remote is queried; the two results together
        // choose the branch below.
        LocalStatus status = checkLocalChanges();

        boolean gitRepositoryChanged = status.hasChanges();

        FetchStatus remoteStatus = checkRemote(authFactory);
        boolean svnRepositoryChanged = remoteStatus.isUpdated();

        // When both sides changed, preventFetchBack may mark the latest SVN revisions as already
        // fetched. On success, remoteStatus is rebuilt with equal fetched and latest revisions and
        // no entries, and svnRepositoryChanged is recomputed from it, which can send the cycle to
        // the push-only branch.
        if (gitRepositoryChanged && svnRepositoryChanged) {
            //prevent fetch-back phase by marking the latest fetched revisions
            if (preventFetchBack(remoteStatus.getLast(), authFactory, ProgressTracker.NONE, cancelled)) {
                remoteStatus = new FetchStatus(remoteStatus.getLast(), remoteStatus.getLast(), Collections.emptyList());
                svnRepositoryChanged = remoteStatus.isUpdated();
            }
        }

        // Entries are only filled when findLatestRevision takes its scanning path; otherwise the
        // list is empty and nothing is logged.
        List revisions = remoteStatus.getEntries();
        if (!revisions.isEmpty()) {
            String svnPath = getSvnConfig().getRootDir().getPath();
            AppLogger.getLogger().info("Revisions of %s changed since the last sync: %s", svnPath, revisions);
        }

        TranslationListener eventDispatcher = new TranslationListener(listener);

        // Divergence: FAIL_HARD throws at once, CHECK_FAIL_SAFE_MODE throws only under
        // SyncMode.GIT_SAFE, and any other combination continues into automatic recovery.
        if (gitRepositoryChanged && svnRepositoryChanged) {
            if (recoveryMode == PushPolicy.FAIL_HARD) {
                throw outOfSyncError(remoteStatus, status);
            } else if (recoveryMode == PushPolicy.CHECK_FAIL_SAFE_MODE) {
                if (failSafeMode == SyncMode.GIT_SAFE) {
                    throw outOfSyncError(remoteStatus, status);
                }
            }

            // Recovery fetches SVN first. A non-null result is the batch of Git changes that the
            // fetch found unsynced; it is pushed on its own, then SVN is fetched again.
            CommitBatch checkResult = syncFromSvnOnly(null, checkRemotePaths, remoteStatus, authFactory, eventDispatcher, cancelled);

            if (checkResult != null) {
                autoSyncToSvn(checkResult, authFactory, eventDispatcher, cancelled);
                // checkRemote is called again because the automatic push may have created SVN
                // revisions after the first status was taken.
                syncFromSvnOnly(checkResult, checkRemotePaths, checkRemote(authFactory), authFactory, eventDispatcher, cancelled);
            }

            // Remaining Git changes are pushed whether or not the fetch produced a batch.
            pushGitChanges(authFactory, eventDispatcher, cancelled);
        } else if (gitRepositoryChanged) {
            pushGitChanges(authFactory, eventDispatcher, cancelled);
        } else if (svnRepositoryChanged) {
            syncFromSvnOnly(null, checkRemotePaths, remoteStatus, authFactory, eventDispatcher, cancelled);
        } else {
            eventDispatcher.onTranslationStart(Direction.SVN_TO_GIT);
            eventDispatcher.onListing(status.getBatches());
            eventDispatcher.onTranslationDone(Direction.SVN_TO_GIT);
            AppLogger.getLogger().info("Everything is up-to-date.");
        }

        // Reached after whichever branch ran, unless that branch threw.
        eventDispatcher.onSyncDone();

        AppLogger.getLogger().info("Sync complete for git location %s.", getGitSettings().getLocationId());
    }

    /**
     * Returns the unsynced batch detected by fetchAndSync, or null. A non-null result argument
     * marks this as the second fetch of a recovery, which only changes which start and done events
     * are sent.
     */
    @Nullable
    private CommitBatch syncFromSvnOnly(@Nullable CommitBatch result, boolean checkRemotePaths, FetchStatus remoteStatus, SvnAuthenticationManagerFactory authFactory, TranslationListener eventDispatcher, CancellationCheck cancelled) throws TranslatorException {
        AppLogger.getLogger().info("There are unfetched revisions in Subversion repository.");

        if (result != null) {
            eventDispatcher.onConflictResolutionStart(Direction.SVN_TO_GIT, result);
        } else {
            eventDispatcher.onTranslationStart(Direction.SVN_TO_GIT);
        }

        eventDispatcher.onProgress(remoteStatus.getFetched(), remoteStatus.getLast());

        // The revision map is loaded in its own session, which is closed before the fetch session
        // opens; the map is used after that close.
        BranchRevisionMap ref = loadRevisionPipeline(authFactory);

        RevisionInfo mirrorSync;
        // Mirror options are built for remote mirror mode, or when checkRemotePaths is set;
        // collectOrphanRefs adds an exclusion filter only in the second case and returns null
        // otherwise.
        if (getSettings().getMirrorType() == MirrorType.REMOTE_MIRROR || checkRemotePaths) {
            mirrorSync = MirrorSync.newOptions(ref, collectOrphanRefs(checkRemotePaths), gitSettings.isProcessMerges());
        } else {
            mirrorSync = null;
        }

        try {
            CommitBatch check = fetchAndSync(authFactory, eventDispatcher, cancelled, mirrorSync);
            if (result != null) {
                eventDispatcher.onConflictResolutionDone(Direction.SVN_TO_GIT, result);
            } else {
                eventDispatcher.onTranslationDone(Direction.SVN_TO_GIT);
            }
            return check;
        } catch (Throwable e) {
            eventDispatcher.onTranslationFailed(Direction.SVN_TO_GIT, e);

            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Pushes one unsynced batch to SVN. Failures are not rethrown: they are stored in the batch's
     * note so the cycle can go on.
     */
    private void autoSyncToSvn(CommitBatch result, SvnAuthenticationManagerFactory authFactory, TranslationListener eventDispatcher, CancellationCheck cancelled) {
        if (result == null) return;

        AppLogger.getLogger().info("Trying to automatically sync %s", result);

        // One RefUpdate2 per batch item: the original ref, its current value (zero id when absent)
        // and the batch commit as the new value.
        List items = getRefUpdates(result);

        long start = System.currentTimeMillis();

        RepoLocation repoLocation = getSettings().getCredentials();
        try {
            eventDispatcher.onConflictResolutionStart(Direction.GIT_TO_SVN, result);

            PushScope mirrorSync = new PushScope(items, false, true);
            syncIgnoringMissingPath(authFactory, eventDispatcher, cancelled, mirrorSync);

            long time = System.currentTimeMillis() - start;
            AppLogger.getLogger().info("Location '%s' %s, automatic sync took %s ms.", getGitPath(), result, time);

            eventDispatcher.onConflictResolutionDone(Direction.GIT_TO_SVN, result);
        } catch (Throwable e) {
            CommitBatch update = findRefByName(result.getName(), true);
            if (update != null) {
                AppLogger.getLogger().info(e, "Failed to automatically sync %s", update);

                update.setError(e.getMessage());

                updateRef(update);
            }
        }
    }

    /**
     * Pushes every pending Git change. Failures are reported as onTranslationFailed for GIT_TO_SVN
     * and rethrown.
     */
    private void pushGitChanges(SvnAuthenticationManagerFactory authFactory, TranslationListener eventDispatcher, CancellationCheck cancelled) throws TranslatorException {
        AppLogger.getLogger().info(getGitSettings().getLocationId() + ": There are unpushed commits or new references.");

        PushScope mirrorSync;
        // Outside remote mirror mode the scope is null; in doSync that means no commit filter and
        // no translated-revision collection, so the fetch-back marking after the push returns at
        // once.
        if (getSettings().getMirrorType() == MirrorType.REMOTE_MIRROR) {
            mirrorSync = new PushScope(null, true, false);
        } else {
            mirrorSync = null;
        }

        eventDispatcher.onTranslationStart(Direction.GIT_TO_SVN);

        try {
            syncIgnoringMissingPath(authFactory, eventDispatcher, cancelled, mirrorSync);

            eventDispatcher.onTranslationDone(Direction.GIT_TO_SVN);
        } catch (Throwable e) {
            eventDispatcher.onTranslationFailed(Direction.GIT_TO_SVN, e);
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Builds, without throwing, the error text listing how many SVN revisions and Git refs
     * diverged and what happened to each ref.
     */
    private TranslatorException outOfSyncError(FetchStatus fetchStatus, LocalStatus syncStatus) {
        // The SVN side is named by its configured credentials location when present, otherwise by
        // the absolute repository directory.
        String svnRepoName = getSettings().getCredentials() != null ?
                getSettings().getCredentials().toString() : svnLocation.getRepositoryDir().getAbsolutePath();

        StringBuilder builder = new StringBuilder();

        builder.append("Subversion and Git repositories are out of sync and can not be synchronized:\n");
        builder.append("Subversion repository '").append(svnRepoName).append("' has ")
                .append(fetchStatus.getDelta()).append(fetchStatus.getDelta() == 1 ? " unsynced revision;\n" : " unsynced revisions;\n");
        builder.append("Git repository '").append(getGitPath()).append("' has ")
                .append(syncStatus.getRefChanges().getChanges().size()).append(syncStatus.getRefChanges().getChanges().size() == 1 ? " unsynced ref:\n" : " unsynced refs:\n");

        List<RefName> keys = new ArrayList<RefName>(syncStatus.getRefChanges().getChanges().keySet());
        // Refs are sorted with ItemComparator so the listing order does not depend on map
        // iteration.
        Collections.sort(keys, new ItemComparator(this));

        for (RefName refName : keys) {
            RefChange refChange = syncStatus.getRefChanges().getChanges().get(refName);
            if (refName.isBranch()) {
                builder.append("  branch '").append(refName.getName().getShortName()).append("' ");
            } else if (refName.isTag()) {
                builder.append("  tag '").append(refName.getName().getShortName()).append("' ");
            } else {
                builder.append("  ").append(refName).append(" ");
            }

            SkipRecord oldId = refChange.getOldId();
            SkipRecord newId = refChange.getNewId();

            // Old and new ids are shortened to seven characters. Both present reads "updated from
            // A to B", only old reads "removed from A", only new reads "set to B"; with neither,
            // only the ref name is printed.
            if (oldId != null && newId != null) {
                builder.append("updated from ").append(oldId.toString().substring(0, 7)).append(" to ").append(newId.toString().substring(0, 7));
            } else if (oldId != null && newId == null) {
                builder.append("removed from ").append(oldId.toString().substring(0, 7));
            } else if (oldId == null && newId != null) {
                builder.append("set to ").append(newId.toString().substring(0, 7));
            }
            builder.append("\n");
        }

        builder.append("\n");
        builder.append("To attempt automated recover from the out of sync state, run the following command:\n\n");
        builder.append("  subgit install --recover ");
        // The suggested recovery target is the Git path in remote mirror mode and the SVN
        // repository name otherwise.
        if (getSettings().getMirrorType() == MirrorType.REMOTE_MIRROR) {
            builder.append(getGitPath());
        } else {
            builder.append(svnRepoName);
        }
        builder.append("\n\nIn case there are conflicts that prevent automated recovery,\n" +
                "instructions will be provided on how to resolve conflicts manually.");

        return TranslatorException.create(builder.toString());
    }

    /**
     * Tries to record already translated SVN revisions as fetched so the next fetch does not
     * import them again. Returns false when there are no revision entries; otherwise the answer
     * comes from syncFromSvnRefs with latestSvnRevision as its threshold, so marking happens only
     * if the computed target equals that revision.
     */
    public boolean preventFetchBack(long latestSvnRevision,
                                        @Nullable SvnAuthenticationManagerFactory authFactory,
                                        @NotNull ProgressTracker operations,
                                        @NotNull CancellationCheck cancelled) {
        RepositorySession session = openRepositorySession(operations,
                authFactory != null ? authFactory.getTunnelProvider() : null);

        configurePool(session, authFactory);

        try {
            // Entries are sorted with ValueComparator before use; markFetchedRevisions stops at
            // the first revision above its target, so it depends on ascending order.
            List refs = sortRefs(BranchRevisionMap.fromLatest(session.getContext()).getEntries());

            if (refs.size() <= 0) return false;

            return syncFromSvnRefs(session.getContext(), refs, latestSvnRevision, authFactory, cancelled);
        } finally {
            session.close();
        }
    }

    private List sortRefs(List refs) {
        // Sorts a copy, so the list passed in is left unchanged.
        List refs1 = new ArrayList(refs);
        Collections.sort(refs1, new ValueComparator(this));
        return refs1;
    }

    private BranchRevisionMap loadRevisionPipeline(@Nullable SvnAuthenticationManagerFactory authFactory) {
        ISVNTunnelProvider tunnelProvider = authFactory != null ? authFactory.getTunnelProvider() : null;
        RepositorySession session = openRepositorySession(ProgressTracker.NONE, tunnelProvider);

        // Unlike the other callers, the pool is configured only when a factory is given, so
        // without one the spool location is not applied here either.
        if (authFactory != null) {
            configurePool(session, authFactory);
        }

        try {
            BranchRevisionMap revisionLookup = BranchRevisionMap.fromLatest(session.getContext());

            return revisionLookup;
        } finally {
            session.close();
        }
    }

    /**
     * Builds a LocalStatus from two ref indexes: Git refs resolved to commits and mapped to SVN
     * ref names, and the mirror view built by MappingCollector, together with the current unsynced
     * batches.
     */
    @SneakyThrows
    @NotNull
    public LocalStatus checkLocalChanges() {
        RepositoryLayout branchMapping = getGitSettings().getLayout();
        IndexProvider mappingCollector = new MappingCollector(branchMapping);

        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            TranslationContext ctx = session.getContext();

            // A null commit list is passed here; detectChanges passes an empty list, and
            // CommitResolutionMap.compute receives whichever it is given.
            CommitResolutionMap resolutionMap = resolveCommits(ctx, null);

            RefIndex gitRefMap = buildMapping(ctx, resolutionMap);

            List newRefs = collectRefs(resolutionMap);

            RefIndex mirrorRefMap = mappingCollector.buildIndex(ctx);

            return new LocalStatus(mirrorRefMap, gitRefMap, newRefs);
        } catch (CoreException e) {
            // Engine errors are rethrown with the Git path in the message, since a failure here
            // stops the sync before any change is made.
            throw TranslatorException.create(e, "Failed to detect uncommitted modifications at " + getGitPath());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Returns the fetched revision, the latest revision and any revision entries collected while
     * scanning. Engine errors are wrapped; the session is closed in every case.
     */
    @SneakyThrows
    @NotNull
    public FetchStatus checkRemote(@Nullable SvnAuthenticationManagerFactory authFactory) {
        List revisions = new ArrayList();

        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE,
                    authFactory != null ? authFactory.getTunnelProvider() : null);

            configurePool(session, authFactory);

            RepositoryProvider svnRemote = getSvnRemote(session);

            AppLogger.getLogger().info("Checking remote '%s'.", svnRemote.getUrl());

            long latest = svnRemote.getLatestRevision();

            // findLatestRevision may append RevisionEntry objects to revisions; FetchStatus
            // receives that same list.
            long sync = findLatestRevision(session.getContext(), svnRemote, latest, revisions);

            FetchStatus status = new FetchStatus(sync, latest, revisions);

            AppLogger.getLogger().info("Revisions: %s", status);

            return status;
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * The DEFAULT spec is the translation's SVN remote; without it no provider can be built, so
     * the error says the repository has no remote configuration.
     */
    @SneakyThrows
    @NotNull
    RepositoryProvider getSvnRemote(@NotNull RepositorySession session) {
        TranslationSpec existingSpec = session.getContext().getSpecStore().findSpec(SectionName.DEFAULT);

        if (existingSpec == null) {
            throw TranslatorException.create("Unrecoverable error: git repository '%s' has no subversion remote configuration.",
                    getGitPath());
        }

        return session.getContext().getProvider(existingSpec);
    }

    /**
     * Detects and records unsynced changes and applies ref updates without fetching any SVN
     * revisions.
     */
    @SneakyThrows
    @Nullable
    public CommitBatch fetchRefs(@Nullable SvnAuthenticationManagerFactory authFactory, @NotNull ProgressTracker operations) {
        RepositorySession session = null;
        try {
            session = openRepositorySession(operations,
                    authFactory != null ? authFactory.getTunnelProvider() : null);

            configurePool(session, authFactory);

            return detectChanges(session.getContext(), operations);
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Fetches from SVN, then records unsynced Git changes and updates mapped refs. skipSource,
     * when given, adds skip records, inclusiveness, search depth and an editor callback to the
     * fetch request.
     */
    @SneakyThrows
    @Nullable
    public CommitBatch fetchAndSync(@Nullable SvnAuthenticationManagerFactory authFactory,
                                              @NotNull ProgressTracker operations,
                                              @NotNull CancellationCheck cancelled,
                                              @Nullable RevisionInfo skipSource) {
        // Single-element arrays act as mutable flags that ProgressFlagListener sets while the
        // fetch runs; deleteSvn is read after the session has been closed.
        boolean[] deleteSvn = new boolean[1];
        deleteSvn[0] = false;
        boolean[] synced = new boolean[1];
        synced[0] = false;
        RepositorySession session = null;
        CommitBatch result;

        try {
            session = openRepositorySession(operations,
                    authFactory != null ? authFactory.getTunnelProvider() : null);

            // The window cache is set before the fetch and reset in the outer finally, so the
            // stream threshold covers only this operation.
            enableWindowCache();

            configurePool(session, authFactory);

            try {
                configureSession(session, cancelled, skipSource, deleteSvn, synced);
            } catch (Throwable e) {
                AppLogger.getLogger().info(e);
                throw TranslatorException.wrap(e);
            } finally {
                // detectChanges runs even when the fetch fails, so changes found so far are still
                // recorded. If detectChanges itself throws here, that exception replaces the fetch
                // failure.
                result = detectChanges(session.getContext(), operations);
            }
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }

            disableWindowCache();
        }

        // The backup is removed only after the session is closed, and only if the listener asked
        // for it during the fetch.
        if (deleteSvn[0]) {
            deleteSvnDirectory0();
        }

        return result;
    }

    /**
     * Moves translation state back to minimalRevision. Refs whose roots appear in the set found at
     * that revision are force-set to their commit there; other mapped refs are deleted. Metadata
     * is reset only when asked for and when the store is a MetadataStorage.
     */
    @SneakyThrows
    public void rewindRefs(long minimalRevision, @Nullable SvnAuthenticationManagerFactory authFactory,
                                  boolean rewindGitMetadata, boolean rewindGitHistory) {
        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);

            configurePool(session, authFactory);

            TranslationContext context = session.getContext();
            TranslationSpec spec = context.getSpecStore().getSpec(SectionName.DEFAULT);

            RepositoryProvider provider = context.getProvider(spec);
            // Roots are collected before provider.resetTo so the lookup sees the provider's state
            // as it was before the reset.
            Set<RootInfo> obsoleteRoots = RevisionUtil.findMatchingPaths(provider, minimalRevision, provider.getSpec().getLayout());

            provider.resetTo(minimalRevision);

            if (rewindGitHistory) {
                EditorContext ctx = spec.getLayout();

                Set<GitRef> rewoundRefs = new HashSet<GitRef>();

                // Each SVN ref with a layout root ends in one of two states: its root is in
                // obsoleteRoots, so it and its mapped Git ref are rewound; or it is not, so both
                // are deleted.
                for (GitRef svnRef : context.getSvnRefs()) {
                    RootInfo root = ctx.getRoot(svnRef);
                    if (root == null) {
                        // not mapped ref
                        continue;
                    }

                    if (!obsoleteRoots.contains(root)) {
                        RefUpdates.delete(context, svnRef);
                        GitRef gitRef = gitSettings.getLayout().getMappedRef(svnRef);
                        if (gitRef != null) {
                            RefUpdates.delete(context, gitRef);
                        }
                        continue;
                    }

                    // must be no null as root is not null
                    SkipRecord info = provider.getRefHistory(svnRef).getCommitAt(minimalRevision);
                    // The commit at minimalRevision is required to exist here, because the root
                    // was found in the set computed for that revision.
                    assert info != null;

                    RefUpdates.update(context, svnRef, info, true);

                    GitRef gitRef = gitSettings.getLayout().getMappedRef(svnRef);
                    if (gitRef != null) {
                        RefUpdates.update(context, gitRef, info, true);
                        rewoundRefs.add(gitRef);
                    }
                }

                // Second pass: mapped Git refs that the first pass did not rewind are deleted,
                // which also removes those with no SVN counterpart.
                for (GitRef gitRef : context.getGitRefs()) {
                    if (!gitSettings.getLayout().isMapped(gitRef)) {
                        // not backed up ref
                        continue;
                    }

                    if (rewoundRefs.contains(gitRef)) {
                        // already processed ref
                        continue;
                    }

                    RefUpdates.delete(context, gitRef);
                }
            }

            if (rewindGitMetadata) {
                Object commitOptions = context.getMetadataStore();
                if (commitOptions instanceof MetadataStorage) {
                    ((MetadataStorage) commitOptions).resetToRevision(minimalRevision);
                }
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Returns the revision treated as already fetched. Without a path conflict it is the remote
     * root's revision at HEAD (-1), or 0 if the root has no entry. With a conflict it may scan the
     * revisions after svnTip and fill revisions.
     */
    @SneakyThrows
    private long findLatestRevision(TranslationContext translationContext, @NotNull RepositoryProvider svnRemote, long svnTip, List revisions) {
        SVNRepository session = null;
        try {
            if (!isPathConflict()) {
                session = svnRemote.openSession();
                SVNDirEntry info = session.info("", -1);
                if (info == null) {
                    return 0;
                }
                return info.getRevision();
            }

            // A negative svnTip is clamped to 0 so the comparisons and the scan start below stay
            // in range.
            if (svnTip <= 0) {
                svnTip = 0;
            }

            // handle possible path-conflict case

            long svnHead = svnRemote.getHeadRevision();
            if (svnHead == svnTip) {
                // svn head not changed
                return svnHead;
            }

            // Revision recorded as last synced in this repository's metadata, clamped to 0 when
            // absent or negative.
            long lastSyncRevision = RevisionUtil.getHeadRevision(translationContext, svnRemote);
            if (lastSyncRevision <= 0) {
                lastSyncRevision = 0;
            }

            session = svnRemote.openSession();
            SVNDirEntry info = session.info("", -1);
            if (info == null) {
                return 0;
            }

            // If svnTip is not past the last synced revision there is nothing of ours to scan; the
            // root entry's revision is returned as in the non-conflict case.
            if (svnTip <= lastSyncRevision) {
                return info.getRevision();
            }

            // Scans from svnTip+1 up to HEAD with the layout's path matcher, adding entries
            // through EntryCollector. Example: svnTip 50, HEAD 60, last synced 40 scans r51 to r60
            // and returns the scanner's result.
            long actualSyncRevision = RevisionScanner.scan(translationContext.getSvnAccess(), svnRemote.getUrl(), svnTip, svnTip + 1,
                    svnHead, svnRemote.createPathMatcher(true, true), lastSyncRevision, svnHead, svnRemote.getSpec().getLayout(),
                    new EntryCollector(this, revisions));

            return actualSyncRevision;
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.closeSession();
            }
        }
    }

    /**
     * True when at least two configured locations share a normalized translation root. With zero
     * or one location the answer is false without looking at paths.
     */
    private static boolean hasDuplicatePaths(LaunchConfiguration settings) {
        Set<LocationOptions> repositories = settings.getReferences();

        if (repositories.size() <= 1) {
            return false;
        }

        Set<String> svnPathSet = new HashSet<String>();
        for (LocationOptions record : repositories) {
            // Normalization makes equivalent spellings equal: "/trunk/" becomes "trunk", while
            // null, "", "/" and "." all become "". Only one leading and one trailing slash are
            // removed.
            String svnPath = record.getTranslationRoot();
            {
                if (svnPath == null) {
                    svnPath = "";
                }
                if (svnPath.startsWith("/")) {
                    svnPath = svnPath.substring("/".length());
                }
                if (svnPath.endsWith("/")) {
                    svnPath = svnPath.substring(0, svnPath.length() - 1);
                }
                if (".".equals(svnPath)) {
                    svnPath = "";
                }
            }

            if (svnPathSet.contains(svnPath)) {
                return true;
            }
            svnPathSet.add(svnPath);
        }

        return false;
    }

    /**
     * Walks up from path until an entry exists at HEAD and returns the first one found. Example:
     * for "a/b/c" it tries a/b/c, a/b and a, then queries the root. Null only if every attempt
     * inside the depth bound returns nothing.
     */
    @Nullable
    private SVNDirEntry findDirEntry(@NotNull SVNRepository session, @NotNull String path) throws SVNException {
        int maxDepth = PathUtil.getDepth(path);

        for (int count = 0; count <= maxDepth; count++) {
            SVNDirEntry info = session.info(path, -1);
            if (info != null) {
                return info;
            }

            path = PathUtil.getParent(path);

            if ("".equals(path)) {
                return session.info("", -1);
            }
        }

        return null;
    }

    /**
     * Builds and runs one fetch request for the DEFAULT section. Without skipSource it fetches
     * with limit depth 1, no skip records and fetchAll off; with one, those values come from
     * skipSource.
     */
    private void configureSession(@NotNull RepositorySession session, @NotNull CancellationCheck cancelled, @Nullable RevisionInfo skipSource, boolean[] deleteSvn, boolean[] synced) throws CoreException {
        SyncRequestBuilder request = session.createFetch(SectionName.DEFAULT);

        if (skipSource != null && skipSource.getBinding() != null) {
            request.setSkipRecords(skipSource.getBinding());
        }

        request.setForceFetch(false);
        request.setFetchAll(skipSource != null ? skipSource.isInclusive() : false);

        // The start ref, root and revision (-1) are cleared so the engine picks the starting point
        // itself.
        request.setStartRef((GitRef) null);
        request.setStartRoot((RootInfo) null);
        request.setStartRevision(-1);
        // The author mapping override from setAuthCache wins over the configured mapping.
        request.setSearchOrder(getAuthCache() == null ? gitSettings.getAuthorMapping() : getAuthCache());

        request.setRequest(new SvnRequest(gitSettings.getLayout()));

        request.setPathFilter(gitSettings.useDefaultFilter() ? PathFilter.DEFAULT : defaultFilter);
        request.setLimitPolicy(LimitPolicy.of(skipSource == null ? 1 : skipSource.getDepth()));
        request.setTranslateRefs(true);
        request.setProgressListener(new ProgressFlagListener(this, deleteSvn, synced));

        request.setDeleteOrphans(false);
        // Minimal revision comes from the repository's stored options, not from gitSettings, so a
        // value changed only in the settings has no effect until writeSvnConfig saves it.
        request.setMinimalRevision(session.getContext().getOptions().getMinimalRevision(SectionName.DEFAULT));

        request.setFastForward(true);

        if (skipSource != null) {
            request.setEditorCallback(skipSource.getRef());
        }

        request.setCanceller(createCancellationListener(cancelled));
        request.run();
    }

    private CancellationHandler createCancellationListener(@NotNull CancellationCheck cancelled) {
        return new CancellationListener(this, cancelled);
    }

    /**
     * Returns the new unsynced batch, or null when the ref snapshot shows no changes or
     * CommitBatch.create yields nothing. Mapped refs are updated afterwards in either case.
     */
    @Nullable
    private CommitBatch detectChanges(@NotNull TranslationContext context, ProgressTracker operations) throws CoreException {
        CommitResolutionMap resolutionMap = resolveCommits(context, Collections.emptyList());
        List commitBatches = collectRefs(resolutionMap);

        // Listeners that implement Listener receive the current batches before any ref is changed.
        if (operations instanceof Listener) {
            Listener listener = (Listener) operations;
            listener.onListing(commitBatches);
        }

        RefIndex gitRefMap = buildMapping(context, resolutionMap);

        MappingCollector mappingCollector = new MappingCollector(getGitSettings().getLayout());
        List unsyncedCommitList = Collections.emptyList();

        // The snapshot compares the Git-side ref index with the mirror index built by
        // MappingCollector, using an empty unsynced-commit list and a no-op cancellation handler.
        RefSnapshot snapshot = new RefSnapshotBuilder(context,
                new RefSource(context, getGitSettings().getLayout()),
                unsyncedCommitList,
                gitRefMap,
                mappingCollector.buildIndex(context)).build(CancellationHandler.NONE, false);

        CommitBatch check;
        if (snapshot.hasChanges()) {
            check = CommitBatch.create(snapshot, commitBatches);
            AppLogger.getLogger().info("Detected %s", check);

            // The batch is written, which also stores its note, before applyRefChanges moves any
            // mapped ref.
            if (check != null) {
                writeRefs(check);
            }
        } else {
            check = null;
        }

        applyRefChanges(context, operations);

        return check;
    }

    /**
     * For each ref, moves its mapped counterpart to the ref's target, and deletes mapped refs
     * whose source ref no longer exists. Errors are collected per ref so one failure does not stop
     * the rest, and all of them are thrown together at the end.
     */
    @SneakyThrows
    private void applyRefChanges(@NotNull TranslationContext context, ProgressTracker operations) {
        Map<GitRef, Throwable> errors = new LinkedHashMap<GitRef, Throwable>();

        RepositoryLayout branchMapping = gitSettings.getLayout();
        Ref headRef = readHeadRef(context.getRepository());

        EventHandler eventHandler;
        if (operations instanceof EventHandler) {
            eventHandler = (EventHandler) operations;
        } else {
            eventHandler = EventHandler.NONE;
        }

        for (GitRef svnRef : context.getGitRefs()) {
            GitRef gitRef = branchMapping.getMappedRef(svnRef);
            if (gitRef != null) {
                try {
                    // translateRef's first argument is the ref to update and its second is the ref
                    // whose target is read, so here the mapped ref is moved to the loop ref's
                    // target.
                    RefUpdate2 translated = translateRef(context, gitRef, svnRef);
                    if (!translated.isUnchanged()) {
                        eventHandler.onRefUpdate(translated);
                    }
                } catch (TranslatorException e) {
                    AppLogger.getLogger().info(e);
                    errors.put(gitRef, e);
                }
            }

            if (branchMapping.isMapped(svnRef)) {
                GitRef mirrorRef = branchMapping.getSourceRef(svnRef);
                // The source ref has vanished, so the loop ref is deleted by updating it to null;
                // the deletion is reported with the old value, or the zero id if there was none.
                if (mirrorRef != null && !refExists(context, mirrorRef)) {
                    try {
                        // Runs before the deletion so a symbolic HEAD that points at this branch
                        // is first rewritten to the branch's commit and still resolves afterwards.
                        updateSymbolicRefs(context, svnRef, headRef);

                        SkipRecord old = RefUpdates.updateWithMessage(context,
                                svnRef, null, true, MetadataStorage.getCommitter(), refDeletedMessage);

                        if (old == null) {
                            old = SkipRecord.zeroId();
                        }

                        RefUpdate2 translated = new RefUpdate2(svnRef, old, SkipRecord.zeroId());
                        if (!translated.isUnchanged()) {
                            eventHandler.onRefUpdate(translated);
                        }
                    } catch (CoreException e) {
                        AppLogger.getLogger().info(e);
                        errors.put(svnRef, e);
                    }
                }
            }
        }

        if (!errors.isEmpty()) {
            throw buildError(errors);
        }
    }

    /**
     * Linear search over the current batches by name; returns null when none matches. With
     * updateState, stored state is loaded from the unsynced note before the batch is returned.
     */
    @Nullable
    public CommitBatch findRefByName(@NotNull String refName, boolean updateState) {
        RepositorySession session = openRepositorySession(ProgressTracker.NONE, null);
        try {
            List<CommitBatch> refs = collectRefs(CommitResolutionMap.compute(session.getContext(), null));

            for (CommitBatch commit : refs) {
                if (refName.equals(commit.getName())) {
                    if (updateState) {
                        ResolutionNote note = ResolutionNote.open(session, unsyncedRefName);
                        try {
                            commit.load(note);
                        } finally {
                            note.close();
                        }
                    }
                    return commit;
                }
            }

            return null;
        } finally {
            session.close();
        }
    }

    public List listRefs() {
        RepositorySession session = openRepositorySession(ProgressTracker.NONE, null);
        try {
            return collectRefs(CommitResolutionMap.compute(session.getContext(), null));
        } finally {
            session.close();
        }
    }

    /**
     * Groups resolved refs into batches keyed by ChangeSet.getBatchKey. Refs with no key are
     * skipped outright. Output is sorted by CommitBatch.COMPARATOR and cannot be modified.
     */
    private List collectRefs(CommitResolutionMap resolutionMap) {
        Map<String, List<ChangeSet>> commitMap = new LinkedHashMap<String, List<ChangeSet>>();

        Set<GitRef> commits = resolutionMap.getCommits();
        for (GitRef ref : commits) {
            String sha1 = ChangeSet.getBatchKey(ref);
            if (sha1 == null) {
                continue;
            }

            // The batch entry is created before the target check. A key whose refs all lack a
            // target, or yield no ChangeSet, still produces a CommitBatch with no items.
            List<ChangeSet> items = commitMap.get(sha1);
            if (items == null) {
                items = new ArrayList<ChangeSet>();
                commitMap.put(sha1, items);
            }

            SkipRecord target = resolutionMap.getResolved(ref);
            if (target == null) {
                AppLogger.getLogger().info("Skipping unsynced commit: %s", ref);
                continue;
            }

            ChangeSet item = ChangeSet.create(ref, target);
            if (item == null) {
                continue;
            }

            items.add(item);
        }

        List<CommitBatch> result = new ArrayList<CommitBatch>(commitMap.size());

        for (Map.Entry<String, List<ChangeSet>> entry : commitMap.entrySet()) {
            result.add(new CommitBatch(entry.getKey(), entry.getValue()));
        }

        // Sorting replaces the first-seen order that the LinkedHashMap kept.
        Collections.sort(result, CommitBatch.COMPARATOR);

        return Collections.unmodifiableList(result);
    }

    /**
     * Saves the batch's note, then force-moves every item's unsynced ref to its commit, each with
     * a reflog message naming that ref. Returns the same batch object.
     */
    @SneakyThrows
    @NotNull
    public CommitBatch writeRefs(@NotNull CommitBatch update) {
        // Time and timezone come from JGit's SystemReader, so tests that install a custom reader
        // also control the identity's timestamp.
        long currentTime = SystemReader.getInstance().getCurrentTime();
        int timezone = SystemReader.getInstance().getTimezone(currentTime);
        PersonIdent ident = new PersonIdent(committerName, "support@vendor.example", currentTime, timezone);

        saveUnsyncedNote(update, ident);

        RepositorySession session = openRepositorySession(ProgressTracker.NONE, null);
        try {
            for (ChangeSet item : update.getItems()) {
                SkipRecord actual = RefUpdates.updateWithMessage(session.getContext(), item.getUnsyncedRef(),
                        item.getCommitId(), true, ident, "Unsynced changes detected '" + item.getUnsyncedRef() + "'");

                // A value returned by the update that differs from the item's commit is logged as
                // a possible race and does not fail the write.
                if (actual != null && !actual.equals(item.getCommitId())) {
                    AppLogger.getLogger().info("Possible race condition: ref %s unexpectedly refers to %s", item.getOriginalRef(), actual);
                }
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            session.close();
        }
        return update;
    }

    /**
     * Writes the batch's current state, for example an error set by autoSyncToSvn, into the
     * unsynced note. The note is closed before its session.
     */
    @NotNull
    public CommitBatch updateRef(@NotNull CommitBatch update) {
        long currentTime = SystemReader.getInstance().getCurrentTime();
        int timezone = SystemReader.getInstance().getTimezone(currentTime);
        PersonIdent ident = new PersonIdent(committerName, "support@vendor.example", currentTime, timezone);

        RepositorySession session = openRepositorySession(ProgressTracker.NONE, null);
        ResolutionNote note = null;
        try {
            note = ResolutionNote.open(session, unsyncedRefName);
            update.update(note, ident);
        } finally {
            if (note != null) {
                note.close();
            }
            session.close();
        }

        return update;
    }

    /**
     * Uses its own session, separate from the one writeRefs opens afterwards for the ref updates.
     */
    private void saveUnsyncedNote(CommitBatch update, PersonIdent ident) {
        RepositorySession session = openRepositorySession(ProgressTracker.NONE, null);
        ResolutionNote note = null;
        try {
            note = ResolutionNote.open(session, unsyncedRefName);
            update.save(note, ident);
        } finally {
            if (note != null) {
                note.close();
            }
            session.close();
        }
    }

    @SneakyThrows
    public List getRefUpdates(@NotNull CommitBatch update) {
        List<RefUpdate2> result = new ArrayList<RefUpdate2>();

        RepositorySession session = openRepositorySession(ProgressTracker.NONE, null);
        try {
            for (ChangeSet item : update.getItems()) {
                GitRef ref = item.getOriginalRef();

                // A ref that does not exist yet is given the zero id as its old value, so each
                // RefUpdate2 has a non-null old id.
                SkipRecord oldSvn = session.getContext().findRef(ref);
                if (oldSvn == null) {
                    oldSvn = SkipRecord.zeroId();
                }

                result.add(new RefUpdate2(ref, oldSvn, item.getCommitId()));
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            session.close();
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Force-updates the first ref to the target resolved from the second, with refUpdatedMessage
     * in the reflog. An absent previous value is reported as the zero id.
     */
    @SneakyThrows
    @NotNull
    private RefUpdate2 translateRef(@NotNull TranslationContext context,
                                              @NotNull GitRef svnRef,
                                              @NotNull GitRef gitRef) throws TranslatorException {
        try {
            SkipRecord target = context.resolveTarget(gitRef);
            SkipRecord old =
                    RefUpdates.updateWithMessage(context, svnRef, target, true, MetadataStorage.getCommitter(), refUpdatedMessage);

            if (old == null) {
                old = SkipRecord.zeroId();
            }

            return new RefUpdate2(svnRef, old, target);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * A single error is wrapped on its own and keeps its message. Several are merged into one
     * message, listed in insertion order with "unknown reason" where a message is missing.
     */
    private TranslatorException buildError(Map<GitRef, Throwable> errors) {
        if (errors.size() == 1) {
            return TranslatorException.wrap(errors.values().iterator().next());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Failed to update the following refs:");

        for (Map.Entry<GitRef, Throwable> entry : errors.entrySet()) {
            sb.append("\n\t");
            sb.append(entry.getKey().toString());
            sb.append(": ");

            Throwable error = entry.getValue();
            if (error == null || error.getMessage() == null) {
                sb.append("unknown reason");
            } else {
                sb.append(error.getMessage());
            }
        }

        return TranslatorException.create(sb.toString());
    }

    /**
     * Compare-and-set precheck: each update's expected old id must match the ref's current value,
     * with the zero id and null treated as equal. Example: expected zero for a missing ref passes;
     * expected X for a ref now at Y is rejected. Every mismatch is collected before one exception
     * is thrown.
     */
    @SneakyThrows
    public void checkRefUpdates(@NotNull List<RefUpdate2> updates) {
        List<GitRef> outdated = new ArrayList<GitRef>();

        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            TranslationContext context = session.getContext();

            for (RefUpdate2 update : updates) {
                SkipRecord actualOldTarget = context.readRef(update.getRef());

                SkipRecord requestedOldTarget = update.getOldId();

                if (SkipRecord.zeroId().equals(actualOldTarget)) {
                    actualOldTarget = null;
                }
                if (SkipRecord.zeroId().equals(requestedOldTarget)) {
                    requestedOldTarget = null;
                }

                if (!CompareUtils.areEqual(requestedOldTarget, actualOldTarget)) {
                    outdated.add(update.getRef());
                }
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }

        if (outdated.size() > 0) {
            StringBuilder sb = new StringBuilder()
                    .append("The following references updates will be rejected because they are out of date:").append('\n');

            for (GitRef svnRef : outdated) {
                sb.append(svnRef.getFullName()).append('\n');
            }

            // Ref names go in as an argument to a "%s" pattern, so they are never read as format
            // directives.
            throw new RefRejectedException("%s", sb.toString());
        }
    }

    private Ref readHeadRef(@NotNull Repository repository) throws CoreException {
        Ref headRef;
        try {
            headRef = repository.getRefDatabase().getRef("HEAD");
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
        return headRef;
    }

    /**
     * If the ref resolves to a branch under refs/heads/ and HEAD's symbolic chain reaches that
     * branch, the symbolic ref that targets it is rewritten to the branch's object id. Non-branch
     * refs, a missing ref and a non-symbolic HEAD are left alone.
     */
    private void updateSymbolicRefs(@NotNull TranslationContext context, @NotNull GitRef svnRef, @Nullable Ref headRef) throws CoreException {
        Ref gitRef;
        try {
            gitRef = context.getRepository().getRef(svnRef.getFullName().asString());
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }

        if (gitRef == null) {
            return;
        }

        String leafName = gitRef.getLeaf().getName();
        if (!leafName.startsWith("refs/heads/")) {
            return;
        }

        Ref refWalker = headRef;
        // The walk ends at the first non-symbolic ref, a missing target or the first match, so
        // only one link of the chain is rewritten.
        while (refWalker != null && refWalker.isSymbolic()) {
            Ref target = refWalker.getTarget();
            if (target == null) {
                break;
            }

            if (leafName.equals(target.getName())) {
                RefUpdates.update(context, GitRef.parse(refWalker.getName()), SkipRecord.of(gitRef.getObjectId()), true);
                break;
            }

            refWalker = target;
        }
    }

    private boolean refExists(@NotNull TranslationContext context, @NotNull GitRef ref) throws CoreException {
        return context.readRef(ref) != null;
    }

    /**
     * Runs a strict push first. If the rejection message has the missing-path shape checked below,
     * the whole push is repeated once with missing paths allowed; any other rejection is rethrown
     * unchanged.
     */
    public void syncIgnoringMissingPath(@Nullable SvnAuthenticationManagerFactory authFactory,
                                               @NotNull ProgressTracker operations,
                                               @NotNull CancellationCheck cancelled,
                                               @Nullable PushScope ref) throws RefRejectedException {
        try {
            doSync(authFactory, operations, cancelled, ref, false);
        } catch (RefRejectedException e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null || !errorMessage.startsWith("svn: E160016: Path '") || !errorMessage.endsWith("' not present")) {
                throw e;
            }

            doSync(authFactory, operations, cancelled, ref, true);
        }
    }

    /**
     * Maps engine failures to translator exceptions. SyncCancelledException becomes a cancellation.
     * SvnRemoteException becomes a ref rejection, whose message syncIgnoringMissingPath inspects.
     * GraphException becomes a layout conflict. Other engine errors are wrapped.
     */
    @SneakyThrows
    private void doSync(@Nullable SvnAuthenticationManagerFactory authFactory,
                               @NotNull ProgressTracker operations,
                               @NotNull CancellationCheck cancelled,
                               @Nullable PushScope ref,
                               boolean canBeMissing) throws RefRejectedException {
        RepositorySession session = null;
        try {

            // Set before the session opens and reset in the finally, so the stream threshold
            // covers only this push.
            enableWindowCache();

            // The wrapper is both the session's progress tracker and, after attach, the
            // file-operation handler that receives the session and the current batches.
            MergeResolver fileOp = MergeResolver.wrap(operations);

            session = openRepositorySession(fileOp, authFactory != null ? authFactory.getTunnelProvider() : null);

            TranslationContext context = session.getContext();

            RefLookup refLookup = new RefLookup(context);

            // A null scope means no commit filter and no translated-revision collection. A scope
            // that does not cover all refs gets an empty list, which the push fills and which is
            // then used for fetch-back marking.
            List unsyncedCommits = ref == null ? null : ref.getCommits();
            ArrayList unsyncedRefs = ref != null && !ref.isAllRefs() ? new ArrayList() : null;

            RepositoryLayout branchMapping = gitSettings.getLayout();

            MappingCollector mappingCollector = new MappingCollector(branchMapping);

            PushOperations pushOperations = new PushOperations(fileOp);

            CommitResolutionMap resolutionMap = resolveCommits(context, unsyncedCommits);

            RefIndex gitRefMap = buildMapping(context, resolutionMap);

            List newRefs = collectRefs(resolutionMap);

            SearchOrder searchOrder = getAuthCache() == null ?
                            gitSettings.getAuthorMapping() : getAuthCache();

            // A scope can switch pedantic mode on but never off; the layout's own setting always
            // applies.
            boolean pedanticMode = ref == null ? branchMapping.isPedantic() : branchMapping.isPedantic() || ref.isPedantic();

            boolean mergeFilesOneByOne = gitSettings.isMergeFilesOneByOne();
            boolean disFiles = gitSettings.isFilesDisabled();
            boolean disForce = gitSettings.isForceDisabled();
            SyncedProperties rtMap = gitSettings.getLayoutOverride();

            refLookup.setSearchOrder(searchOrder);
            refLookup.setMappingCollector(mappingCollector);
            refLookup.setRefIndex(gitRefMap);
            refLookup.setOperations(pushOperations);
            refLookup.setRequest(new SvnRequest(branchMapping));
            refLookup.setBranchMapping(branchMapping);
            refLookup.setPedantic(pedanticMode);
            refLookup.setMergeFilesOneByOne(mergeFilesOneByOne);
            refLookup.setFilesDisabled(disFiles);
            refLookup.setMissingPathAllowed(canBeMissing);
            refLookup.setForceDisabled(disForce);
            refLookup.setSyncedProperties(rtMap);
            refLookup.setScope(ref);
            refLookup.setAuthenticationFactory(authFactory);
            refLookup.setTranslatedRevisions(unsyncedRefs);

            // Attach must come before run so that file operations during the push can use the
            // session and the batch list.
            fileOp.attach(session, newRefs);

            refLookup.run(createListener(fileOp, cancelled));

            // Passes threshold -1, so pushed revisions are marked as fetched without comparing the
            // target to any expected revision. With a null list this returns false at once.
            syncFromSvnRefs(session.getContext(), unsyncedRefs, -1, authFactory, cancelled);
        } catch (SyncCancelledException e) {
            AppLogger.getLogger().info(e);
            throw new CancelledException(e, e.getMessage());
        } catch (SvnRemoteException e) {
            AppLogger.getLogger().info(e);
            throw new RefRejectedException(e, e.getMessage());
        } catch (GraphException e) {
            AppLogger.getLogger().info(e);
            throw new LayoutConflictException(gitSettings.getLayout(), e);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) session.close();

            disableWindowCache();
        }
    }

    /**
     * Records translated SVN revisions as already fetched, up to just before the first revision in
     * a gap that changed this layout. Returns false, marking nothing, when there are no revisions,
     * no DEFAULT spec, no ranges, or a threshold that differs from the computed target.
     */
    @SneakyThrows
    private boolean syncFromSvnRefs(@NotNull TranslationContext context,
                                        @Nullable List<RevisionEntry> revisions,
                                        long pathConflictThreshold,
                                        @Nullable SvnAuthenticationManagerFactory authFactory,
                                        @NotNull CancellationCheck cancelled) {
        if (revisions == null) return false;

        try {
            TranslationSpec spec = context.getSpecStore().findSpec(SectionName.DEFAULT);
            if (spec == null) return false;

            RepositoryProvider svnRemote = context.getProvider(spec);

            // A negative latest revision is clamped to 0 before the gap search.
            long latestSvnRevision = svnRemote.getLatestRevision();
            if (latestSvnRevision < 0) {
                latestSvnRevision = 0;
            }

            AppLogger.getLogger().info("Checking for fetch-back phase prevention feasibility.");

            RangeSet alreadyTranslated = rangesOf(revisions);
            AppLogger.getLogger().info("Translated revisions: %s.", alreadyTranslated);

            if (alreadyTranslated.getRanges().size() == 0) {
                return false;
            }

            // Only revisions in the gaps reported for the latest revision are checked for outside
            // changes.
            RangeSet gaps = alreadyTranslated.getGapsAfter(latestSvnRevision);
            AppLogger.getLogger().info("Gaps in translated revisions: %s.", gaps);

            long foreignRevision = gaps.isEmpty() ? -1 :
                    findForeignRevision(svnRemote, authFactory, gaps, cancelled);
            AppLogger.getLogger().info("Revision of other changes is %s.", foreignRevision);

            // Example: translated r10 to r12 and r15, with gaps 13 to 14. If r13 changed the
            // layout, the target is 12; if no gap revision did, it is the last range end, 15.
            long latestTranslationsFactualTarget = foreignRevision == -1 ?
                    alreadyTranslated.getLastEnd() :
                    foreignRevision - 1;

            // -1 turns the check off. Otherwise the target must equal the threshold; for example,
            // target 12 against threshold 15 returns false.
            if (pathConflictThreshold != -1) {
                if (pathConflictThreshold != latestTranslationsFactualTarget) {
                    return false;
                }
            }

            markFetchedRevisions(context, svnRemote, revisions, latestTranslationsFactualTarget);

            return true;
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private RangeSet rangesOf(@NotNull List<RevisionEntry> revisions) {
        RangeSet ranges = new RangeSet();
        for (RevisionEntry item : revisions) {
            ranges.addValue(item.getRevision());
        }
        return ranges;
    }

    /**
     * Returns the first revision inside the given ranges whose changed paths fall under this
     * remote's layout, or -1 if none does. Ranges are checked in RangeSet order and the search
     * stops at the first match.
     */
    @SneakyThrows
    private long findForeignRevision(@NotNull RepositoryProvider svnRemote,
                                            @Nullable SvnAuthenticationManagerFactory authFactory,
                                            @NotNull RangeSet ranges, @NotNull CancellationCheck cancelled) {
        AppLogger.getLogger().info("Checking that no gaps belong to our project.");

        EditorContext root = svnRemote.getSpec().getLayout();

        SVNRepository session = null;
        try {
            session = svnRemote.openSession();

            // The session is given a canceller built from the cancellation check, so a cancel
            // request also stops the log calls.
            session.setCanceller(new TreeEditor(createCancellationListener(cancelled)));

            // When a factory is given, its authentication manager is set on this session directly,
            // after the factory is reset to its default user.
            if (authFactory != null) {
                authFactory.setCurrentUserToDefault();
                ISVNAuthenticationManager authManager = authFactory.getAuthenticationManager();
                if (authManager != null) {
                    session.setAuthenticationManager(authManager);
                }
            }
            for (LongRange range : (List<LongRange>) ranges.getRanges()) {
                try {
                    // SVNKit log over the repository root for one range, with changed paths
                    // reported and strict node history.
                    Collection<SVNLogEntry> entries = session.log(new String[]{""},
                            null, range.getStart(), range.getEnd(), true, true);
                    for (SVNLogEntry entry : entries) {
                        AppLogger.getLogger().info("Revision r%s belongs to the gap and changes the project", entry.getRevision());
                        AppLogger.getLogger().info("checking if the changes belong to repository layout.");

                        if (entryBelongsToLayout(entry, svnRemote, root)) {
                            AppLogger.getLogger().info("The changes belong to the repository layout.");
                            return entry.getRevision();
                        }
                    }
                } catch (SVNException e) {
                    // A range where the path does not exist is skipped; any other SVN error ends
                    // the search.
                    if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                        // destination path not found
                        continue;
                    }
                    throw e;
                }
            }

            return -1;
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.closeSession();
            }
        }
    }

    /**
     * True if any changed path, canonicalized and under the remote's URL path, maps to a layout
     * entry through its path relative to that URL. Example: URL path /repo/project and changed
     * path /repo/project/trunk/a.txt looks up trunk/a.txt.
     */
    @SneakyThrows
    private static boolean entryBelongsToLayout(@NotNull SVNLogEntry entry, @NotNull RepositoryProvider svnRemote, @NotNull EditorContext root) {
        try {
            String url = svnRemote.getUrlPath();

            Set<Map.Entry<String, SVNLogEntryPath>> entries = entry.getChangedPaths().entrySet();
            for (Map.Entry<String, SVNLogEntryPath> item : entries) {
                String path = PathUtil.canonicalize(item.getKey());

                if (!PathUtil.isUnder(path, url, false)) {
                    continue;
                }

                if (root.findByPath(PathUtil.getRelativePath(url, path)) != null) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Stores metadata for each revision entry up to latestFetchedRevision and then sets the
     * remote's latest fetched revision to it, even when no entry was stored.
     */
    @SneakyThrows
    private void markFetchedRevisions(@NotNull TranslationContext context,
                                             @NotNull RepositoryProvider svnRemote,
                                             List<RevisionEntry> revisions,
                                             long latestFetchedRevision) {
        AppLogger.getLogger().info("Starting fetch-back preventing procedure.");

        try {
            String projectPath = svnRemote.getProjectPath();

            for (RevisionEntry entry : revisions) {
                SkipRecord commit = entry.getCommit();
                // Entries with no commit or the zero id are skipped without ending the loop.
                if (commit == null) continue;
                if (commit.equals(SkipRecord.zeroId())) continue;

                // Relies on ascending order. Example: target 12 with entries 10, 11, 12 and 15
                // stores the first three and stops at 15.
                if (entry.getRevision() <= latestFetchedRevision) {
                    ((MetadataStorage) context.getMetadataStore()).store(projectPath, entry.getPath(), entry.getRevision(), commit);
                } else {
                    break;
                }
            }

            svnRemote.setLatestFetchedRevision(latestFetchedRevision);
            AppLogger.getLogger().info("Latest fetched revision is updated to %s.", latestFetchedRevision);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private CancellationHandler createListener(@NotNull ProgressTracker fileOp, @NotNull CancellationCheck cancelled) {
        return new ProgressTrackingListener(this, fileOp, cancelled);
    }

    @NotNull
    RefIndex buildRefMap(@NotNull TranslationContext context, @Nullable List unsyncedCommits) throws CoreException {
        CommitResolutionMap resolutionMap = resolveCommits(context, unsyncedCommits);
        return buildMapping(context, resolutionMap);
    }

    /**
     * Maps SVN ref names to commits for resolved Git refs. Reserved short names, unmapped refs,
     * unresolved refs and objects that are not commits are left out.
     */
    private RefIndex buildMapping(@NotNull TranslationContext context,
                                       @NotNull CommitResolutionMap resolutionMap) {
        ObjectDatabase objectDatabase = context.getRepository().getObjectDatabase();

        RepositoryLayout localSettings = getGitSettings().getLayout();

        RefIndexBuilder builder = new RefIndexBuilder();

        for (GitRef gitRef : resolutionMap.getCommits()) {
            if (MappingCollector.RESERVED_REFS.contains(gitRef.getShortName())) {
                continue;
            }

            RefName mappedSvnRef = localSettings.findEntryByLocation(gitRef);
            if (mappedSvnRef == null) {
                continue;
            }

            SkipRecord mappedGitCommit = resolutionMap.getResolved(gitRef);
            if (mappedGitCommit == null) {
                continue;
            }

            // -1 stays when the object cannot be opened, so after the failure is logged the ref is
            // dropped by the type check below.
            int objectType = -1;
            try {
                objectType = objectDatabase.open(mappedGitCommit.toObjectId()).getType();
            } catch (IOException e) {
                AppLogger.getLogger().info(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", gitRef, mappedSvnRef, mappedGitCommit);
            }

            // Only commits qualify; an annotated tag object, for example, has type OBJ_TAG and is
            // skipped.
            if (objectType != Constants.OBJ_COMMIT) {
                continue;
            }

            builder.add(mappedSvnRef, mappedGitCommit);
        }

        return builder.build();
    }

    private CommitResolutionMap resolveCommits(TranslationContext context, List objectIds) throws CoreException {
        // A TranslatorException is rewrapped as an CoreException so callers' engine-error
        // handlers receive it.
        try {
            return CommitResolutionMap.compute(context, objectIds);
        } catch (Exception e) {
            throw CoreException.wrap(e);
        }
    }

    /**
     * Removes the Git path's backup through FileUtils; fetchAndSync calls this when the fetch
     * listener sets its flag.
     */
    private void deleteSvnDirectory0() {
        FileUtils.removeBackup(getGitPath());
    }

    /**
     * Reads the latest revision from the DEFAULT remote without a tunnel provider or pool
     * configuration.
     */
    @SneakyThrows
    public long getLatestSvnRevision() {
        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            return getSvnRemote(session).getLatestRevision();
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    public boolean needsHookUpdate() {
        return HookFiles.create(getSvnConfig().getRootDir(), getGitPath(),
                getSvnInfo().getOsType(), getSettings(), getGitSettings())
                .isOutdated();
    }

    /**
     * A null fileOp becomes a no-op. Hooks are installed with the class path built from the SVN
     * directory and the executable name, and only then is a SyncAction registered.
     */
    public void installHooks(@Nullable FileOperation fileOp) throws TranslatorException {
        if (fileOp == null) {
            fileOp = FileOperation.NO_OP;
        }

        File svnDir = getSvnConfig().getRootDir();
        File gitDir = getGitPath();

        HookFiles hooks = HookFiles.create(svnDir, gitDir,
                getSvnInfo().getOsType(), getSettings(), getGitSettings());
        hooks.install(ClassPath.parse(svnDir, settings.getLocation().getExecutableName()),
                settings.getArguments(), settings.isDebug(), settings.isQuiet());

        fileOp.register(new SyncAction(svnDir, gitDir, getSvnInfo(), settings, gitSettings));

        AppLogger.getLogger().info("%s hooks installed.", ProductVersion.getInstance().getReadableName());
    }

    /**
     * Blocking hooks for the first translation; they use the configured initial mode and register
     * a CleanupAction.
     */
    public void installInitialHooks(FileOperation fileOp, HookSettings hookSettings) throws TranslatorException {
        installTranslationHooks(fileOp, hookSettings, true);
    }

    /**
     * Blocking hooks for a temporary lock; the mode flag is false and a TranslateAction is
     * registered.
     */
    public void installTemporaryHooks(FileOperation fileOp, HookSettings hookSettings) throws TranslatorException {
        installTranslationHooks(fileOp, hookSettings, false);
    }

    private void installTranslationHooks(FileOperation fileOp, HookSettings hookSettings, boolean allowWrite) throws TranslatorException {
        if (fileOp == null) {
            fileOp = FileOperation.NO_OP;
        }

        File svnDir = getSvnConfig().getRootDir();
        File gitDir = getGitPath();

        HookFiles hooks = HookFiles.create(svnDir, gitDir, getSvnInfo().getOsType(), getSettings(), getGitSettings());

        // A trailing newline is added when missing, so the hook message ends on its own line.
        String blockingMessage = hookSettings.getMessage();
        if (!blockingMessage.endsWith("\n")) {
            blockingMessage = blockingMessage + "\n";
        }

        if (allowWrite) {
            hooks.installBlocking(blockingMessage, hookSettings.getInitialMode());
            fileOp.register(new CleanupAction(svnDir, gitDir, getSvnInfo(), getSettings(), getGitSettings()));
            AppLogger.getLogger().info("%s initial translation hooks installed.", ProductVersion.getInstance().getReadableName());
        } else {
            hooks.installBlocking(blockingMessage, false);
            fileOp.register(new TranslateAction(svnDir, gitDir, getSvnInfo(), settings, gitSettings));
            AppLogger.getLogger().info("%s temporary blocking hooks installed.", ProductVersion.getInstance().getReadableName());
        }
    }

    /**
     * Both lock methods build HookFiles from the SVN repository directory, while the install
     * methods use the SVN configuration's root directory.
     */
    public void unlockGitRefs() {
        HookFiles hooks = HookFiles.create(svnLocation.getRepositoryDir(), getGitPath(), getSvnInfo().getOsType(), getSettings(), getGitSettings());
        hooks.unlock();
    }

    public void lockGitRefs() {
        HookFiles hooks = HookFiles.create(svnLocation.getRepositoryDir(), getGitPath(), getSvnInfo().getOsType(), getSettings(), getGitSettings());
        hooks.lock();
    }

    /**
     * True only when JGit can set up the directory and its object database exists; an IOException
     * is logged and gives false.
     */
    public boolean isGitRepository() {
        RepositoryBuilder gitRepositoryBuilder = new RepositoryBuilder();
        gitRepositoryBuilder.setGitDir(getGitPath());
        try {
            gitRepositoryBuilder.setup();
            Repository repository = gitRepositoryBuilder.build();

            try {
                return repository != null && repository.getObjectDatabase().exists();
            } finally {
                if (repository != null) {
                    repository.close();
                }
            }
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
        }
        return false;
    }

    /**
     * Creates or reuses a bare repository, then writes the translation setup. core.bare must be
     * saved before updateRepositoryConfig runs, because that method rejects repositories that are
     * not bare. writeSvnConfig is called with initialImport true, so no extra exclusions are
     * added.
     */
    @SneakyThrows
    public void createGitRepository() {
        RepositoryBuilder builder = createBuilder(getGitPath(), false);
        Repository repository = null;
        try {
            repository = builder.build();

            if (!repository.getObjectDatabase().exists()) {
                repository.create(true);
            }

            repository.getConfig().setBoolean("core", null, "bare", true);
            repository.getConfig().setBoolean("core", null, "sharedRepository", settings.isSharedRepository());

            FileUtils.configure(repository.getConfig());

            repository.getConfig().save();
            updateRepositoryConfig();
            updateGitConfig();
            writeSvnConfig(true, null);
        } catch (IllegalArgumentException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Unlike deleteGitDir, no undo action is registered.
     */
    public void removeGitDir() {
        FileUtils.delete(getGitPath());
    }

    /**
     * A null list is replaced by a new one, which is filled and returned. Object, ref and log
     * files are gathered with the depths shown, then the SVN data files are added.
     */
    @NotNull
    public List addGitFiles(List files) {
        if (files == null) files = new ArrayList<File>();

        File gitDir = getGitPath();

        File objectsDir = new File(gitDir, "objects");
        File logsDir = new File(gitDir, "logs");
        File refsDir = new File(gitDir, "refs");

        FileUtils.collect(objectsDir, 1, false, files);
        FileUtils.collect(refsDir, -1, false, files);
        FileUtils.collect(logsDir, -1, true, files);

        addSvnFiles(files);

        return files;
    }

    @NotNull
    public List addSvnFiles(List files) {
        if (files == null) files = new ArrayList<File>();

        File gitDir = getGitPath();
        File svnDir = new File(gitDir, "svn");
        File refsDir = new File(svnDir, "refs");
        File logsDir = new File(svnDir, "logs");

        FileUtils.collect(svnDir, 0, false, files);
        FileUtils.collect(refsDir, -1, true, files);
        FileUtils.collect(logsDir, -1, true, files);

        return files;
    }

    /**
     * Each returned session must be closed by the caller. Config is reloaded before a
     * MetadataStorage bound to the given tracker is installed, and a session that fails while
     * being prepared is closed before the error is wrapped.
     */
    @SneakyThrows
    @NotNull
    public RepositorySession openRepositorySession(@NotNull ProgressTracker operations, @Nullable ISVNTunnelProvider tunnelProvider) {
        RepositorySession session = null;
        try {
            session = RepositorySession.open(getGitPath());

            session.getContext().reloadConfig();

            session.getContext().setMetadataStore(new MetadataStorage(session.getContext(), operations));

            return session;
        } catch (CoreException e) {
            if (session != null) {
                session.close();
            }
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    @NotNull
    private static Repository openGitRepository(@NotNull File gitDir) {
        // Checked before building so a missing repository gives a clear "not a Git repository"
        // error; the builder also requires the repository to exist.
        if (GitRepositoryLayout.findGitDir(gitDir) == null) {
            throw TranslatorException.create("'%s' is not a Git repository.", gitDir);
        }
        RepositoryBuilder builder = createBuilder(gitDir, true);
        try {
            return builder.build();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Clears the engine's Git config settings and writes only the path encoding back, so any other
     * value it held is removed.
     */
    @SneakyThrows
    public void updateGitConfig() {
        Repository repository = null;
        try {
            repository = openGitRepository(gitSettings.getGitRepositoryRoot());

            GitConfigEditor builder = new GitConfigEditor(repository.getConfig());

            builder.clear();

            builder.setPathEncoding(gitSettings.getPathEncoding());

            builder.save();
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Saves minimal revision, excluded paths, branch filters and extra options into the
     * repository's DEFAULT section.
     */
    @SneakyThrows
    public void writeSvnConfig(boolean initialImport, @Nullable SyncFlags syncFlags) {
        TranslationContext context = null;
        try {
            context = TranslationContext.open(gitSettings.getGitRepositoryRoot());

            RepositoryOptions helper = context.getOptions();

            helper.setMinimalRevision(SectionName.DEFAULT, gitSettings.getMinimalRevision());

            List<String> excluded = new ArrayList<String>(gitSettings.getExcludePaths());

            // Exclusions are added only after the first import, when this location turns a feature
            // off but syncFlags says files for it are translated. Example: process-ignores off
            // with translated ignores adds the .gitignore pattern; duplicates are not added twice.
            if (!initialImport && !gitSettings.isProcessIgnores() && syncFlags != null && syncFlags.isTranslateIgnores() && !excluded.contains("\\.gitignore")) {
                excluded.add("\\.gitignore");
            }
            if (!initialImport && !gitSettings.isTranslateAttributes() && syncFlags != null && syncFlags.isTranslateAttributes() && !excluded.contains("\\.gitattributes")) {
                excluded.add("\\.gitattributes");
            }
            if (!initialImport && !gitSettings.isProcessEols() && syncFlags != null && syncFlags.isTranslateEol()) {
                if (!excluded.contains("\\.gitattributes")) {
                    excluded.add("\\.gitattributes");
                }
                if (!excluded.contains("\\.gitsvnattributes")) {
                    excluded.add("\\.gitsvnattributes");
                }
            }

            // An empty list is not written, so excluded paths already stored are left as they are.
            if (!excluded.isEmpty()) {
                helper.setExcludedPaths(SectionName.DEFAULT, excluded);
            }

            helper.setIncludeBranches(SectionName.DEFAULT, gitSettings.getIncludeBranches());
            helper.setExcludeBranches(SectionName.DEFAULT, gitSettings.getExcludeBranches());

            if (settings.getExtraOptions() != null) {
                helper.setExtraOptions(settings.getExtraOptions());
            }

            helper.save();
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    /**
     * setup() resolves the remaining repository settings from the Git directory; its IOException
     * is wrapped.
     */
    @SneakyThrows
    @NotNull
    private static RepositoryBuilder createBuilder(@NotNull File gitDir, boolean mustExist) {
        RepositoryBuilder builder = new RepositoryBuilder();
        builder.setGitDir(gitDir);
        builder.setMustExist(mustExist);

        try {
            builder.setup();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }

        return builder;
    }

    /**
     * Returns false when the SVN repository for this Git directory cannot be found at all, and
     * throws when it is found at a different absolute path than info's root.
     */
    public boolean checkSvnPath(BaseTranslator info) throws ConfigException {
        File svnPath01 = info.getRootDir().getAbsoluteFile();
        File svnPath2 = null;
        try {
            svnPath2 = svnRepository().getRootDir().getAbsoluteFile();
        } catch (Throwable ignored) {
            return false;
        }

        if (svnPath2 == null) {
            // undetermined
            return true;
        }

        if (!svnPath2.equals(svnPath01)) {
            File file = getGitDir().getGitDir();
            throw new ConfigException(file,
                    "Invalid svn repository path specified for git repository at %s\nExpected: %s, actual: %s",
                    file, svnPath01, svnPath2);
        }

        return true;
    }

    @NotNull
    private SvnRepository svnRepository() throws ConfigException {
        return SvnRepository.forGitDir(getGitPath());
    }

    /**
     * Rejects repositories that are not bare, then runs the engine's setup with local or remote
     * mapping. For remote mapping it also stores the SVN root's path relative to the Git directory
     * under translator/DEFAULT/path.
     */
    @SneakyThrows
    public void updateRepositoryConfig() {
        EditorContext rootContext = gitSettings.getLayout().getLayout();

        SyncFlags syncFlags = new SyncFlags(gitSettings.isProcessOtherProperties(),
                gitSettings.isProcessIgnores(), gitSettings.isTranslateAttributes(), gitSettings.isProcessExternals(),
                gitSettings.isProcessEols());

        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);

            if (!session.getContext().isBare()) {
                throw TranslatorException.create("Git repository at '%s' is not bare\nRun `git config core.bare=true` on this repository",
                        getGitPath());
            }

            PathMapping repositoryAccess = createRepositoryAccess(session.getContext());

            SvnSyncRequest syncRequest = session.createSetup(repositoryAccess, rootContext, SectionName.DEFAULT, syncFlags);
            syncRequest.setForce(false);
            syncRequest.setCanceller(CancellationHandler.NONE);
            syncRequest.run();

            if (repositoryAccess instanceof RemoteMapping) {
                session.getContext().reloadConfig();

                File srcTarget = getSvnLocation().getLayout().getRootDir();
                File dstTarget = getGitPath();

                // Separators are changed to '/' so SVNPathUtil.isAncestor works on Windows paths
                // too.
                String normalizedSrcDir = srcTarget.getAbsolutePath().replace(File.separatorChar, '/');
                String normalizedDstDir = dstTarget.getAbsolutePath().replace(File.separatorChar, '/');

                String localPath1;
                if (SVNPathUtil.isAncestor(normalizedDstDir, normalizedSrcDir)) {
                    localPath1 = FileUtils.relativize(normalizedSrcDir, normalizedDstDir);
                } else if (SVNPathUtil.isAncestor(normalizedSrcDir, normalizedDstDir)) {
                    localPath1 = FileUtils.relativize(normalizedSrcDir, normalizedDstDir);
                } else {
                    // When neither directory contains the other, the absolute normalized SVN root
                    // is stored; an empty result becomes ".".
                    localPath1 = normalizedSrcDir;
                }

                if (localPath1 == null || localPath1.length() == 0) {
                    localPath1 = ".";
                }

                RepositoryOptions helper = session.getContext().getOptions();

                helper.setValue("translator", SectionName.DEFAULT.toString(), "path", localPath1);
                helper.save();
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Moves the Git directory aside to a .backup copy, registering a rename back, then rewrites
     * the repository config.
     */
    @SneakyThrows
    public void installHooksIfNeeded0(FileOperation fileOperation) {
        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            backupGitDir(fileOperation, session.getContext());
            updateRepositoryConfig();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private void backupGitDir(FileOperation fileOperation, TranslationContext context) throws SVNException {
        File gitDir = context.getFiles().getGitDir();

        // An existing backup is deleted first so the rename does not fail; the registered
        // RenameAction can move the directory back.
        File gitDirBackup = new File(gitDir.getParentFile(), gitDir.getName() + ".backup");
        if (gitDirBackup.exists()) {
            SVNFileUtil.deleteAll(gitDirBackup, true);
        }

        SVNFileUtil.rename(gitDir, gitDirBackup);

        fileOperation.register(new RenameAction(gitDirBackup, gitDir));
    }

    @SneakyThrows
    public void deleteRepositoryDir() {
        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            RepositoryFiles.deleteContents(session.getContext().getFiles().getGitDir());
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Throws when the minimal revision stored in the repository differs from a positive configured
     * one, unless neither side sets one or nothing has been fetched yet.
     */
    public void checkMinimalRevision() throws TranslatorError {
        checkMinimalRevisionImpl();
    }

    @SneakyThrows
    private void checkMinimalRevisionImpl() {
        TranslationContext context = null;
        try {
            context = TranslationContext.open(getGitPath());
            RepositoryOptions helper = context.getOptions();

            long metaMinimalRevision = helper.getMinimalRevision(SectionName.DEFAULT);
            long gitMinimalRevision = gitSettings.getMinimalRevision();

            // Example: stored 0 and configured 0 return early; stored 100 and configured 100 pass.
            if (metaMinimalRevision <= 0 && gitMinimalRevision <= 0) {
                // no minimal revision defined at all
                return;
            }
            // -1 means nothing is stored; with no DEFAULT spec or no fetched revisions there is
            // nothing to compare, so the check passes.
            if (metaMinimalRevision == -1) {
                TranslationSpec spec = context.getSpecStore().findSpec(SectionName.DEFAULT);
                if (spec == null) {
                    return;
                }
                RepositoryProvider repo = context.getProvider(spec);
                if (repo.getLatestRevision() <= 0) {
                    return;
                }
            }

            // A configured value of 0 or less is never reported as a mismatch. Example: stored 0
            // and configured 50 throws; stored 100 and configured 0 passes.
            if (metaMinimalRevision != gitMinimalRevision &&
                    gitMinimalRevision > 0) {
                throw TranslatorError.create("Actual minimal revision of Git repository doesn't match minimal revision specified in SVN repository config file.");
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    public void repairLayout() {
        new LayoutMigrator(getGitPath(), gitSettings.getLayout()).migrate();
    }

    /**
     * A null URL does nothing. The Git repository is copied only when the global minimal revision
     * is exactly 0; otherwise the listener is warned.
     */
    public void importGitRepository(@Nullable File gitUrl, long globalMinimalRevision, InstallListener installListener) throws TranslatorException {
        if (gitUrl == null) {
            return;
        }
        if (globalMinimalRevision == 0) {
            GitRepositoryFetcher gitFetcher = new GitRepositoryFetcher();
            gitFetcher.setSourceRepository(gitUrl);
            gitFetcher.setTargetDir(getGitPath());

            gitFetcher.execute();
        } else {
            installListener.warnOnFailedGitRepositoryImport(gitUrl);
        }
    }

    public boolean removeHooks() {
        HookFiles hooks = HookFiles.create(svnLocation.getRepositoryDir(), getGitPath(), getSvnInfo().getOsType(),
                getSettings(), getGitSettings());
        // Both removals run before the results are combined, so neither is skipped, and cleanup
        // runs after both.
        boolean removedTemporarily = hooks.remove(getGitDir().getTemporaryHooksDir());
        boolean removedPermanently = hooks.remove(getGitDir().getHooksDir());
        hooks.cleanup();

        return removedTemporarily || removedPermanently;
    }

    /**
     * Returns false without touching anything when the path is not a Git repository. Otherwise
     * true only if refs or the SVN directory were removed; unsetting config options does not
     * affect the result.
     */
    public boolean deleteSvnData(EnumSet<CleanupOption> cleanupOptions) {
        if (!isGitRepository()) {
            // do not modify refs in case this is not a git repository
            return false;
        }

        boolean deleted = false;

        if (cleanupOptions.contains(CleanupOption.DELETE_SVN_REFS)) {
            deleted |= deleteSvnRefs();
        }

        if (cleanupOptions.contains(CleanupOption.DELETE_SVN_DIRECTORY)) {
            deleted |= deleteSvnDirectory();
        }

        if (cleanupOptions.contains(CleanupOption.DELETE_SVN_CONFIG_OPTIONS)) {
            unsetSvnConfigOptions();
        }

        return deleted;
    }

    /**
     * Any failure, including a missing repository, gives null instead of an exception.
     */
    @Nullable
    public SyncFlags getRemoteConfig() {
        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            return session.getContext().getOptions().getSyncFlags();
        } catch (Exception e) {
            return null;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @SneakyThrows
    private boolean deleteSvnRefs() {
        Repository repository = openGitRepository(getGitPath());

        boolean updated = false;
        try {
            for (String refName : repository.getAllRefs().keySet()) {
                if (refName.startsWith("refs/svn/")) {
                    // detach=true makes a symbolic ref under refs/svn/ be deleted itself rather
                    // than its target; force bypasses the fast-forward check.
                    RefUpdate refUpdate = repository.getRefDatabase().newUpdate(refName, true);
                    refUpdate.setForceUpdate(true);
                    refUpdate.delete();
                    updated = true;
                }
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            repository.close();
        }

        return updated;
    }

    @SneakyThrows
    private boolean deleteSvnDirectory() {
        try {
            TranslationContext context = TranslationContext.open(getGitPath());
            File svnDir;
            try {
                // The context is closed before the tree is deleted, so it holds nothing open
                // inside that directory.
                svnDir = context.getFiles().getSvnDir();
            } finally {
                context.close();
            }

            if (!svnDir.exists()) {
                return false;
            }

            RepositoryFiles.deleteTree(svnDir);
            return true;
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void unsetSvnConfigOptions() {
        String extension = "pathnameencoding";

        Repository repository = openGitRepository(getGitPath());

        StoredConfig repositoryConfig = repository.getConfig();

        Set<String> subsections = repositoryConfig.getNames("svn", null);

        // getNames lists the keys of the plain [svn] section. If there are none, or only
        // pathnameencoding, the whole section is dropped; otherwise only that key is removed.
        boolean extensionOnly = subsections.size() == 0 ||
                (subsections.size() == 1 && subsections.iterator().next().equals(extension));

        if (extensionOnly) {
            repositoryConfig.unsetSection("svn", null);
        } else {
            // unset pathnameencoding ony
            repositoryConfig.unset("svn", null, extension);
        }
        // The translation engine keeps its remotes and fetched revisions in [svn-remote "NAME"].
        for (String remote : repositoryConfig.getSubsections("svn-remote")) {
            // Every svn-remote subsection is removed, whatever its name.
            repositoryConfig.unsetSection("svn-remote", remote);
        }

        try {
            repositoryConfig.save();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            repository.close();
        }
    }

    /**
     * Uses remote mapping when SVN credentials are configured. Otherwise it builds a local mapping
     * from the repository root, a lookup path between the repository root and the project root,
     * and the translation root.
     */
    @NotNull
    private PathMapping createRepositoryAccess(@NotNull TranslationContext context) {
        RepoLocation location = settings.getCredentials();
        if (location != null) {
            return new RemoteMapping(location, null);
        }

        File repositoryPath = context.getFiles().getRootDir();

        File projectPath = getSvnConfig().getRootDir();

        String repositoryPath1 = FileUtils.normalize(repositoryPath.getAbsolutePath());
        String projectPath1 = FileUtils.normalize(projectPath.getAbsolutePath());

        String lookupPath;
        if (SVNPathUtil.isAncestor(repositoryPath1, projectPath1)) {
            lookupPath = FileUtils.relativize(projectPath1, repositoryPath1);
        } else if (SVNPathUtil.isAncestor(projectPath1, repositoryPath1)) {
            lookupPath = FileUtils.relativize(projectPath1, repositoryPath1);
        } else {
            lookupPath = projectPath1;
        }

        // The lookup path uses platform separators, and an empty relative path becomes ".".
        lookupPath = lookupPath.replace('/', File.separatorChar);

        if (lookupPath.length() == 0) {
            lookupPath = ".";
        }

        String sourcePath = gitSettings.getTranslationRoot();

        // A translation root of null, "." or "/" means the whole repository, so no source path is
        // passed.
        if (sourcePath != null && !".".equals(sourcePath) && !"/".equals(sourcePath)) {
            return LocalMapping.create(repositoryPath, lookupPath, sourcePath);
        }

        return LocalMapping.create(repositoryPath, lookupPath, null);
    }

    public LocationStateReport createTask() {
        return new LocationStateReport(this);
    }

    /**
     * Falls back to the absolute path when canonicalization throws, so the comparison in the
     * constructor still works.
     */
    private static File canonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * With a factory, resets it to the default user and, when that reset reports a change,
     * disposes the pool so pooled connections do not keep the old credentials. The spool location
     * is applied in every case.
     */
    public void configurePool(@NotNull RepositorySession session, @Nullable SvnAuthenticationManagerFactory authFactory) {
        ISVNRepositoryPool pool = session.getContext().getSvnAccess().getRepositoryPool();

        if (authFactory != null) {
            boolean disposeOldPool = authFactory.setCurrentUserToDefault();
            ISVNAuthenticationManager authManager = authFactory.getAuthenticationManager();

            if (disposeOldPool) {
                pool.dispose();
            }

            pool.setAuthenticationManager(authManager);
        }

        SpoolLocations.applySpoolLocationToPool(pool, getSvnLocation(), getSettings());
    }

    public void resetCommitNotes() {
        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            // Force-moves refs/notes/commits to the target of MetadataStorage.NOTES_REF; failures
            // are only logged.
            translateRef(session.getContext(),
                    GitRef.parse("refs/notes/commits"), MetadataStorage.NOTES_REF);
        } catch (TranslatorException e) {
            AppLogger.getLogger().info(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    public void installHooksIfNeeded(FileOperation fileOperation) throws TranslatorException {
        String hooksClassPathDirectory = getSvnConfig().getLibDir().getPath();
        File svnPath = getSvnLocation().getLayout().getRootDir();

        boolean needsUpdate;
        // When the library directory is a class-path directory entry, hooks are reinstalled if
        // they are outdated or that directory is newer than the pre-receive hook; otherwise they
        // are reinstalled unconditionally.
        if (ClassPath.isDirectoryEntry(svnPath, hooksClassPathDirectory)) {
            File classPath = ClassPath.resolveFile(svnPath, hooksClassPathDirectory);
            needsUpdate = needsHookUpdate() || classPath.lastModified() > getGitDir().getPreReceiveHook().lastModified();
        } else {
            needsUpdate = true;
        }

        if (needsUpdate) {
            installHooks(fileOperation);
        }
    }

    /**
     * The end time is taken when the report is written and the start time is the argument. Unlike
     * writeSyncDate, no ref index is attached.
     */
    public void writeSyncTimestamp(Date now, CommitAuthorCollector authorCounter) {
        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            TranslationContext context = session.getContext();
            UnsyncedReport writer = new UnsyncedReport(context);
            writer.setEndTime(new Date());
            writer.setStartTime(now);
            writer.write(authorCounter);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @SneakyThrows
    public void writeSyncDate(Date now, CommitAuthorCollector authorCounter) {
        RepositorySession session = null;
        try {
            session = openRepositorySession(ProgressTracker.NONE, null);
            TranslationContext context = session.getContext();
            UnsyncedReport writer = new UnsyncedReport(context);

            // Attaches a ref index built with a null commit list, so the report covers the mapped
            // refs as currently resolved.
            writer.setRefIndex(buildRefMap(context, null));
            writer.setEndTime(new Date());
            writer.setStartTime(now);
            writer.write(authorCounter);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * True when the SVN URL the Git repository was translated from differs from the configured one.
     */
    @SneakyThrows
    public boolean isUrlChanged() {
        RepositorySession session = openRepositorySession(ProgressTracker.NONE, null);
        try {
            TranslationSpec spec = session.getContext().getSpecStore().findSpec(SectionName.DEFAULT);
            // No stored spec counts as unchanged. With a spec and no configured credentials,
            // equals(null) is false by contract, so the URL is reported as changed.
            return spec != null && !spec.getUrl().equals(getSettings().getCredentials());
        } finally {
            session.close();
        }
    }

    /**
     * Points the DEFAULT spec at the configured URL after checking that both URLs name the same
     * repository. An unchanged URL returns early, and a missing configured URL throws.
     */
    @SneakyThrows
    public void updateSvnUrl(@Nullable SvnAuthenticationManagerFactory authFactory) {
        RepositorySession session = null;

        try {
            session = openRepositorySession(ProgressTracker.NONE, authFactory != null ? authFactory.getTunnelProvider() : null);

            TranslationContext context = session.getContext();

            configurePool(session, authFactory);

            TranslationSpec spec = context.getSpecStore().getSpec(SectionName.DEFAULT);

            RepoLocation currentLocation = spec.getUrl();
            RepoLocation requestedLocation = getSettings().getCredentials();

            if (requestedLocation == null) {
                throw new ConfigException(getGitPath(),
                        "SVN repository URL is not specified in '%s'", getSvnConfig().getSettingsFile());
            }

            if (currentLocation.equals(requestedLocation)) {
                return;
            }

            RepositoryProvider provider = context.getProvider(spec);

            String currentId;
            // The current repository id comes from the SVN location's config; if that fails, the
            // provider's UUID is used, and if that also fails the id stays null and the UUID check
            // is skipped.
            try {
                currentId = getSvnLocation().createConfig().toString();
            } catch (TranslatorException e) {
                String actualId;
                try {
                    actualId = provider.getRepositoryUuid(true);
                } catch (CoreException e1) {
                    actualId = null;
                }
                currentId = actualId;
            }

            if (currentId != null) {
                SVNRepository requestedSession = provider.openSession(requestedLocation, true);
                String requestedId;
                try {
                    requestedId = requestedSession.getRepositoryUUID(true);
                } finally {
                    requestedSession.closeSession();
                }
                // A different UUID means another repository, so the URL is not switched.
                if (!currentId.equals(requestedId)) {
                    throw new ConfigException(getGitPath(),
                            "Unable to update SVN URL from '%s' to %s: " +
                                    "old repository UUID %s is not equal to the new repository UUID %s",
                            currentLocation, requestedLocation, currentId, requestedId);
                }
            }

            // The provider cache is cleared before the new spec with the same name and layout is
            // stored.
            provider.clearCache();

            TranslationSpec newSpec = new TranslationSpec(spec.getName(), requestedLocation,
                    spec.getLayout());

            SpecStore store = context.getSpecStore();
            store.addSpec(newSpec);
        } catch (TranslatorException e) {
            throw TranslatorException.wrap(e);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Installs a process-wide JGit configuration only for a positive stream threshold; this
     * affects every JGit repository in the JVM until disableWindowCache runs.
     */
    private void enableWindowCache() {
        int streamFileThreshold = getGitSettings().getStreamFileThreshold();
        if (streamFileThreshold > 0) {
            WindowCacheConfig config = new WindowCacheConfig();
            config.setStreamFileThreshold(streamFileThreshold);

            config.install();
        }
    }

    /**
     * Installs a default WindowCacheConfig, which also discards any threshold set by
     * enableWindowCache.
     */
    private void disableWindowCache() {
        WindowCacheConfig config = new WindowCacheConfig();
        config.install();
    }

    /**
     * Credentials come from the SVN location, or are built from repository options when it has
     * none. Returns RevisionUtil.findDivergentPath for the two layouts within limit.
     */
    @SneakyThrows
    public String translateRevisions(RepositoryLayout startMapping, RepositoryLayout endMapping, long[] limit) {
        RepositorySession session = null;
        try {
            File svnAuthDir = getSvnLocation().getRepositoryDir();
            SvnAuthenticationManagerFactory authFactory = getSvnLocation().getCredentials();

            if (authFactory == null) {
                authFactory = SvnAuthenticationManagerFactory.fromRepositoryOptions(svnAuthDir, settings, getGitSettings(), getSvnLocation().getUpgradeMode());
            }

            session = openRepositorySession(ProgressTracker.NONE, authFactory != null ? authFactory.getTunnelProvider() : null);

            configurePool(session, authFactory);

            RepositoryProvider provider = getSvnRemote(session);

            return RevisionUtil.findDivergentPath(session.getContext(),
                    provider,
                    startMapping.getLayout(), endMapping.getLayout(), limit);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Returns null unless orphan refs are to be deleted. Otherwise it returns an ExclusionFilter
     * over the Git refs that have a root in the layout.
     */
    @SneakyThrows
    @Nullable
    private EditorCallback collectOrphanRefs(boolean deleteOrphanRefs) {
        if (!deleteOrphanRefs) return null;

        EditorContext layout = getGitSettings().getLayout().getLayout();

        Set<GitRef> mappedRefs = new HashSet<GitRef>();
        TranslationContext context = null;
        try {
            context = TranslationContext.open(getGitPath());

            for (GitRef gitRef : context.getGitRefs()) {
                if (layout.getRoot(gitRef) != null) {
                    mappedRefs.add(gitRef);
                }
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (context != null) {
                context.close();
            }
        }

        return new ExclusionFilter(this, mappedRefs);
    }

    /**
     * Failures to open the repository or read HEAD are logged and give null.
     */
    public String getHeadRef() {
        Repository gitRepository = null;
        try {
            gitRepository = openGitRepository(getGitPath());
            return HeadRef.read(gitRepository);
        } catch (TranslatorException e) {
            AppLogger.getLogger().info(e);
            return null;
        } finally {
            if (gitRepository != null) {
                gitRepository.close();
            }
        }
    }

    /**
     * Failures are logged and not rethrown, so callers cannot tell whether HEAD changed.
     */
    public void setGitHead(String refName) {
        Repository gitRepository = null;
        try {
            gitRepository = openGitRepository(getGitPath());

            HeadRef.write(gitRepository, refName);
        } catch (TranslatorException e) {
            AppLogger.getLogger().info(e);
        } finally {
            if (gitRepository != null) {
                gitRepository.close();
            }
        }
    }
}
