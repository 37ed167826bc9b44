/*
 * Runs the sync cycle for a repository in remote mirror mode, where the configuration names at
 * most one location. Each public entry point wraps its SyncListener in a TranslationListener and
 * reports start, done or failure for each direction. fetchRepository pulls SVN into Git,
 * syncAutomatically pushes a fetched batch back, and pushToGit sends the given bindings, or all
 * refs, to SVN. Authentication factories are cached per location in optionsCache. The cancellation
 * check set through setCancellationCheck is handed to each fetch and sync.
 */
package org.tmatesoft.translator.setup;

import com.bridge.core.lib.translation.EditorCallback;
import com.bridge.core.lib.translation.RepositorySession;
import com.bridge.core.lib.translation.RevisionCommitMap;
import com.bridge.core.lib.translation.SearchOrder;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.daemon.CommitEditor;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncQueue;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.BranchRevisionMap;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.CommitBatch;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.FetchStatus;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.sync2.HookFiles;
import org.tmatesoft.translator.sync2.ProgressTracker;
import org.tmatesoft.translator.sync2.PushScope;
import org.tmatesoft.translator.sync2.RepositoryLocation;
import org.tmatesoft.translator.sync2.RevisionInfo;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class MirrorSync implements RepositoryLocation {

    /**
     * Passed to every RevisionInfo built by newOptions as its attempt count.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final int MAX_SYNC_ATTEMPTS = 3;

    @NotNull
    private final SubGitRepository context;
    @NotNull
    private final LaunchConfiguration settings;
    /**
     * Maps a location id to the authentication factory built for it; getOptions fills it lazily
     * and only clearCache empties it.
     */
    @NotNull
    private final Map optionsCache;
    /**
     * Starts as CancellationCheck.NONE and is passed to each fetch and sync until
     * setCancellationCheck replaces it.
     */
    @NotNull
    private CancellationCheck mode;
    /**
     * Optional; when set, findLocation attaches it to the found location as its auth cache.
     */
    @Nullable
    private SearchOrder authProvider;

    @NotNull
    public static MirrorSync create(@NotNull SubGitRepository context, @NotNull LaunchConfiguration settings) {
        return new MirrorSync(context, settings);
    }

    private MirrorSync(@NotNull SubGitRepository context, @NotNull LaunchConfiguration settings) {
        this.context = context;
        this.settings = settings;
        this.optionsCache = new HashMap();
        this.mode = CancellationCheck.NONE;
    }

    public void setAuthProvider(@Nullable SearchOrder authProvider) {
        this.authProvider = authProvider;
    }

    @NotNull
    public SubGitRepository getContext() {
        return this.context;
    }

    @NotNull
    public LaunchConfiguration getSettings() {
        return this.settings;
    }

    @NotNull
    public BaseTranslator getRepositoryContext() {
        return this.context.getLayout();
    }

    @NotNull
    public File getWorkingDir() {
        return this.context.getRootDir();
    }

    @NotNull
    public File getDirectory() {
        return getWorkingDir();
    }

    @NotNull
    public SyncQueue createQueueFor(@NotNull Daemon daemon) {
        // Each call builds a new CommitEditor bound to the daemon and to this instance.
        return new CommitEditor(daemon, this);
    }

    @NotNull
    private SvnAuthenticationManagerFactory getOptions(@NotNull LocationOptions info) {
        // The first lookup for a location id stores either the repository-wide credentials, which
        // take precedence, or a factory built from the location's options. Later lookups return
        // the stored value, so changed credentials take effect only after clearCache.
        if (!this.optionsCache.containsKey(info.getLocationId())) {
            SvnAuthenticationManagerFactory options;
            if (this.context.getCredentials() != null) {
                options = this.context.getCredentials();
            } else {
                options = SvnAuthenticationManagerFactory.fromRepositoryOptions(
                        getWorkingDir(), this.settings, info, this.context.getUpgradeMode());
            }
            this.optionsCache.put(info.getLocationId(), options);
        }
        return (SvnAuthenticationManagerFactory) this.optionsCache.get(info.getLocationId());
    }

    public void clearCache() {
        this.optionsCache.clear();
    }

    @Nullable
    private GitLocation findLocation() throws TranslatorException {
        List<GitLocation> locations = this.context.listBranches(this.settings);

        // An empty configuration is not an error: callers get null and skip their work.
        if (locations.isEmpty()) {
            AppLogger.getLogger().info("No location found in configuration file; skipping fetch");
            return null;
        }

        // Mirror mode accepts exactly one location, so two or more abort every operation that
        // calls this.
        if (locations.size() > 1) {
            throw TranslatorException.create("Too many repository locations specified for remote mirror mode");
        }

        GitLocation location = locations.iterator().next();

        if (authProvider != null) {
            location.setAuthCache(authProvider);
        }

        return location;
    }

    public void pushRepository(
            @NotNull SyncListener listener,
            @Nullable List backups) throws TranslatorException {
        final TranslationListener proxy = new TranslationListener(listener);

        proxy.onTranslationStart(Direction.SVN_TO_GIT);
        final CommitBatch items;
        try {
            // A null batch, as returned when no location is configured, skips the back-sync below.
            items = fetchRepository(proxy);
            proxy.onTranslationDone(Direction.SVN_TO_GIT);
        } catch (Throwable th) {
            proxy.onTranslationFailed(Direction.SVN_TO_GIT, th);
            throw TranslatorException.wrap(th);
        }

        // Fetched commits are first synced back to SVN, and then SVN is fetched again, both under
        // conflict-resolution callbacks.
        if (null != items) {
            proxy.onConflictResolutionStart(Direction.GIT_TO_SVN, items);
            syncAutomatically(proxy, items);
            proxy.onConflictResolutionDone(Direction.GIT_TO_SVN, items);

            proxy.onConflictResolutionStart(Direction.SVN_TO_GIT, items);
            fetchRepository(proxy);
            proxy.onConflictResolutionDone(Direction.SVN_TO_GIT, items);
        }

        // The push runs only for a non-empty backups list; notifyLocations first hands that list
        // to every listed location.
        if (null != backups && backups.size() > 0) {
            proxy.onTranslationStart(Direction.GIT_TO_SVN);
            notifyLocations(backups);
            try {
                pushToGit(proxy, backups);
                proxy.onTranslationDone(Direction.GIT_TO_SVN);
            } catch (Throwable th) {
                proxy.onTranslationFailed(Direction.GIT_TO_SVN, th);
                throw TranslatorException.wrap(th);
            }
        }

        // Reached only when no earlier phase threw.
        proxy.onSyncDone();

        return;
    }

    public void syncRepository(
            @NotNull SyncListener listener) throws TranslatorException {
        final TranslationListener proxy = new TranslationListener(listener);
        proxy.onTranslationStart(Direction.SVN_TO_GIT);
        try {
            fetchRepository(proxy);
            proxy.onTranslationDone(Direction.SVN_TO_GIT);
        } catch (Throwable th) {
            proxy.onTranslationFailed(Direction.SVN_TO_GIT, th);
            throw TranslatorException.wrap(th);
        } finally {
            // Unlike pushRepository, this calls onSyncDone even when the fetch fails.
            proxy.onSyncDone();
        }
        return;
    }

    public void pushToSvn(
            @NotNull SyncListener listener,
            @Nullable List backups) throws TranslatorException {
        final TranslationListener proxy = new TranslationListener(listener);
        proxy.onTranslationStart(Direction.GIT_TO_SVN);

        try {
            // Null backups reach createSyncOptions as null, which selects every ref for the push.
            pushToGit(proxy, backups);
            proxy.onTranslationDone(Direction.GIT_TO_SVN);
            // onSyncDone is skipped if the push throws.
            proxy.onSyncDone();
        } catch (Throwable th) {
            proxy.onTranslationFailed(Direction.GIT_TO_SVN, th);
            throw TranslatorException.wrap(th);
        }
        return;
    }

    @Nullable
    private CommitBatch fetchRepository(ProgressTracker tracker) throws TranslatorException {
        AppLogger.getLogger().info("Repository fetch started.");
        // start also covers the location lookup, while locationStart below times only the fetch
        // itself.
        final long start = System.currentTimeMillis();

        final GitLocation location = findLocation();
        if (null == location) {
            return null;
        }

        final long locationStart = System.currentTimeMillis();
        final SvnAuthenticationManagerFactory options = getOptions(location.getGitSettings());

        final ForwardingListener observer = new ForwardingListener(tracker);
        final CommitBatch items;
        // Stays null until checkRemote returns, so the finally block fires the hook only once the
        // remote was reached.
        FetchStatus status = null;
        try {
            status = location.checkRemote(options);
            // An updated remote takes the full fetch-and-sync path with a freshly built
            // RevisionInfo; otherwise only refs are fetched.
            if (status.isUpdated()) {
                //forwarding observer will additionally intercept post-receive events
                //caused by this fetch
                location.preventFetchBack(status.getLast(), options, tracker, getCancellationCheck());
                // Reports status.getFetched() out of status.getLast() before the fetch starts.
                tracker.onProgress(status.getFetched(), status.getLast());
                RevisionInfo revisionInfo = createOptions(location, null, options);
                items = location.fetchAndSync(options, observer, getCancellationCheck(), revisionInfo);
            } else {
                items = location.fetchRefs(options, observer);
            }
            final long cost = System.currentTimeMillis() - locationStart;
            AppLogger.getLogger().info("Location '%s' fetch completed, fetch took %s ms.", location.getGitPath(), cost);
        } catch (Throwable th) {
            // The failure is recorded on the location's task before it is rethrown wrapped.
            location.createTask().setFailure(th).reportState();
            throw TranslatorException.wrap(th);
        } finally {
            // Runs on success and on failure alike: ref updates collected before an exception
            // still go to the post-receive hook, with status.getLast() as the revision.
            if (!observer.events.isEmpty() && null != status) {
                triggerPostReceive(observer.events, status.getLast());
            }
        }

        final long cost = System.currentTimeMillis() - start;
        AppLogger.getLogger().info("Repository fetch completed, fetch took %s ms.", cost);
        return items;
    }

    private void triggerPostReceive(List lines, long previous) {
        // When hook triggering is disabled this returns at once, and the collected events are
        // dropped.
        if (!getSettings().isHookTriggerEnabled()) {
            return;
        }
        // The hook's input is the collected updates joined into lines and passed as UTF-8.
        final String input = RefUpdate2.joinLines(lines);
        final File script = HookFiles.resolve(new File(getWorkingDir(), "hooks/post-receive"));
        final File cwd = getWorkingDir();
        final Map userContext = new HashMap();
        // GIT_DIR "." resolves against cwd, the working directory passed to runHook.
        userContext.put("GIT_DIR", ".");
        userContext.put("SVN_LAST_FETCHED_REVISION", Long.toString(previous));
        final String result = getContext().getEnvironment().runHook(script, Collections.emptyList(), input, "UTF-8", userContext, cwd);
        // A null result is not logged.
        if (null != result) {
            AppLogger.getLogger().info("Triggered post-receive hook with output:\n%s", result);
        }
    }

    private void syncAutomatically(
            ProgressTracker tracker,
            @Nullable CommitBatch info) throws TranslatorException {
        if (null == info) {
            return;//nothing to do
        }

        final GitLocation location = this.findLocation();
        if (null == location) {
            return;
        }

        AppLogger.getLogger().info("Trying to automatically sync %s", info);

        // The refs touched by the batch become the push bindings, with dryRun set to true in
        // createSyncOptions.
        final List changes = location.getRefUpdates(info);

        final long start = System.currentTimeMillis();
        final SvnAuthenticationManagerFactory options = this.getOptions(location.getGitSettings());
        try {
            PushScope syncOptions = createSyncOptions(changes, true);
            location.syncIgnoringMissingPath(options, tracker, this.getCancellationCheck(), syncOptions);
            final long cost = System.currentTimeMillis() - start;
            AppLogger.getLogger().info("Location '%s' %s, automatic sync took %s ms.", location.getGitPath(), info, cost);
        } catch (Throwable th) {
            CommitBatch updatedInfo = location.findRefByName(info.getName(), true);
            if (null != updatedInfo) {
                AppLogger.getLogger().info(th, "Failed to automatically sync %s", updatedInfo);
                updatedInfo.setError(th.getMessage());
                location.updateRef(updatedInfo);
            }
        }
        return;
    }

    private void pushToGit(ProgressTracker tracker, @Nullable List forwardBindings) throws TranslatorException {
        final GitLocation location = this.findLocation();
        if (null == location) {
            return;
        }

        AppLogger.getLogger().info("Repository push started.");
        final long start = System.currentTimeMillis();
        // start and t1 are taken back to back, so both logged durations cover almost the same
        // span.
        final long t1 = System.currentTimeMillis();
        try {
            final SvnAuthenticationManagerFactory options = this.getOptions(location.getGitSettings());
            final PushScope options1 = createSyncOptions(forwardBindings, false);
            // Null forwardBindings means every ref is pushed (see createSyncOptions); dryRun is
            // false here.
            location.syncIgnoringMissingPath(options, tracker, this.getCancellationCheck(), options1);
            final long cost = System.currentTimeMillis() - t1;
            AppLogger.getLogger().info("Location '%s' push completed, push took %s ms.", location.getGitPath(), cost);
        } catch (Throwable th) {
            location.createTask().setFailure(th).reportState();
            throw TranslatorException.wrap(th);
        }

        final long cost = System.currentTimeMillis() - start;
        AppLogger.getLogger().info("Repository push completed, push took %s ms.", cost);
    }

    /**
     * What a push sends to SVN: the given commits, or every ref when none are given. An automatic
     * sync of unsynced commits (dryRun) also detects branches pedantically.
     */
    @NotNull
    public static PushScope createSyncOptions(
            @Nullable List bindings,
            boolean dryRun) {
        // Only null selects every ref: an empty list gives new PushScope(emptyList, false,
        // dryRun), so it is not treated as "every ref".
        return new PushScope(bindings, bindings == null, dryRun);
    }

    @Nullable
    private static RevisionInfo createOptions(
            @NotNull GitLocation location,
            @Nullable EditorCallback definiteSync,
            @Nullable SvnAuthenticationManagerFactory authProvider) {
        // The tunnel provider comes from the auth factory when one is given; otherwise null is
        // passed.
        final RepositorySession session = location.openRepositorySession(ProgressTracker.NONE, authProvider != null
                ? authProvider.getTunnelProvider() : null);

        final boolean initializing;
        try {
            location.configurePool(session, authProvider);
            // The location's process-merges setting becomes the processMerges flag of the result.
            initializing = location.getGitSettings().isProcessMerges();
            RevisionCommitMap revisions;
            // The revision-to-commit map is built while the session is still open.
            revisions = BranchRevisionMap.fromWalk(session.getContext());

            RevisionInfo options = newOptions(revisions, definiteSync, initializing);
            return options;
        } finally {
            // Closed on every path, including when configurePool or the map walk throws.
            session.close();
        }
    }

    @Nullable
    public static RevisionInfo newOptions(
            RevisionCommitMap revisions,
            @Nullable EditorCallback definiteSync,
            boolean processMerges) {
        // Every RevisionInfo built here gets MAX_ATTEMPTS, which is 3.
        final RevisionInfo result = new RevisionInfo(revisions,
                definiteSync,
                processMerges,
                MAX_ATTEMPTS);
        return result;
    }

    private void notifyLocations(@NotNull List backups) {
        // Unlike findLocation, this accepts any number of locations and passes the backups to each
        // one.
        final List<GitLocation> locations = this.context.listBranches(this.settings);

        for (GitLocation location : locations) {
            location.checkRefUpdates(backups);
        }
    }

    public long getTimeoutSeconds() {
        long timeoutSecs = this.getSettings().getTimeoutSeconds();
        return timeoutSecs;
    }

    @NotNull
    public CancellationCheck getCancellationCheck() {
        return this.mode;
    }

    public void setCancellationCheck(@NotNull CancellationCheck mode) {
        this.mode = mode;
    }
}
