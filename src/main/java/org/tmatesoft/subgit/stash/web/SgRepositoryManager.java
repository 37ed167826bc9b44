/*
 * Connects Stash repositories to their SubGit mirrors: it resolves repository directories, checks
 * mirror state on disk, and keeps one background sync job per repository in the Atlassian
 * scheduler. onInstallCompleted records installation state in the repository info storage, and
 * onUninstall removes it and cancels that repository's job. scheduleRepositorySync derives each
 * job's interval from the mirror's own timeout. Privileged work runs inside SecurityService
 * operations. Fetch events are published as a lazily created service user, or under plain
 * REPO_ADMIN elevation when that user cannot be created. Every scheduled job names the same runner
 * key, whose runner is registered by registerSyncJobRunner.
 */
package org.tmatesoft.subgit.stash.web;

import org.tmatesoft.translator.util.TranslatorException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.ServiceUser;
import com.atlassian.stash.user.StashUserVisitor;
import com.atlassian.stash.user.UserAdminService;
import com.atlassian.stash.user.UserType;
import com.atlassian.stash.util.Operation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.mirror.SgAuthorsService;
import org.tmatesoft.subgit.stash.web.model.SgRepositoryInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;

public class SgRepositoryManager {

    static final Logger LOG = LoggerFactory.getLogger(SgRepositoryManager.class);

    /**
     * Used as the name of the account that createServiceUser creates and as every identity field
     * of ServiceUserStub.
     */
    private static final String SERVICE_USER_NAME = "Mirror Service <mirror@service.example>";

    // Permanent stub for creation exceptions
    private static final ServiceUser SERVICE_USER_STUB = new ServiceUserStub();

    /**
     * Reason string for the security context in forceRefreshRepository, used in both the
     * impersonated and the elevated path.
     */
    public static final String FETCH_SECURITY_MESSAGE = "New changes were fetched from SVN repository";

    /**
     * Job IDs are this prefix plus the repository ID, so unscheduleRepositorySync can rebuild the
     * same ID from the repository ID alone.
     */
    private static final String SYNC_JOB_NAME_PREFIX = "org.tmatesoft.subgit:SubGitSyncJob:";
    /**
     * Every sync job is configured with this key, so all of them run through the single
     * SgRepositorySync runner registered in registerSyncJobRunner.
     */
    private static final JobRunnerKey SYNC_JOB_RUNNER_KEY = JobRunnerKey.of("org.tmatesoft.subgit:SubGitSyncJobRunner");

    //
    // Services
    //

    final SgRepositoryInfoStorage repositoryInfoStorage;
    final RepositoryService repositoryService;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final SchedulerService schedulerService;
    private final SecurityService securityService;
    final EventPublisher eventPublisher;
    private final PlatformEnvironment platform;
    private final SgLicenseManager licenseManager;
    final UserAdminService userAdminService;
    private final SgAuthorsService authorsService;

    /**
     * Holds null until the first getServiceUser call, then either the created user or
     * SERVICE_USER_STUB; nothing resets it, so a failed creation is never retried.
     */
    private final AtomicReference<ServiceUser> serviceUser;

    public SgRepositoryManager(SgRepositoryInfoStorage repositoryInfoStorage, RepositoryService repositoryService, ApplicationPropertiesService applicationPropertiesService,
                               SecurityService securityService,  SchedulerService schedulerService, EventPublisher eventPublisher,
                               UserAdminService userAdminService, SgLicenseManager licenseManager, SgAuthorsService authorsService) {
        this.repositoryInfoStorage = repositoryInfoStorage;
        this.repositoryService = repositoryService;
        this.applicationPropertiesService = applicationPropertiesService;
        this.securityService = securityService;
        this.schedulerService = schedulerService;
        this.eventPublisher = eventPublisher;
        this.userAdminService = userAdminService;
        this.licenseManager = licenseManager;
        this.authorsService = authorsService;

        // Resolved once per manager; getPlatform hands this same instance to repository opening,
        // and configureTempAndJNADirectory uses it for temp-directory setup.
        this.platform = org.tmatesoft.translator.util.PlatformEnvironment.forCurrentPlatform();

        this.serviceUser = new AtomicReference<ServiceUser>(null);
    }

    public PlatformEnvironment getPlatform() {
        return platform;
    }

    public SgRepositoryInfoStorage getRepositoryInfoStorage() {
        return repositoryInfoStorage;
    }

    public SgLicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Runs the lookup under REPO_ADMIN elevation, so it does not depend on the caller's own
     * rights; any exception is logged and turned into a null result.
     */
    public Repository getRepositoryById(final Integer repositoryId) {
        try {
            return securityService.withPermission(Permission.REPO_ADMIN, "Get repository instance").call(new Operation<Repository, Exception>() {
                @Override
                public Repository perform() throws Exception {
                    return repositoryService.getById(repositoryId);
                }
            });
        } catch (Exception e) {
            LOG.info("Failed to find repository by ID: " + repositoryId, e);
        }

        return null;
    }

    public File getRepositoryPath(Repository repository) {
        return applicationPropertiesService.getRepositoryDir(repository);
    }

    /**
     * Builds a "projectName/slug" label for log messages; a null repository gives "<unknown>", so
     * callers can pass the possibly null result of getRepositoryById.
     */
    public String getRepositoryName(Repository repository) {
        if (repository == null) {
            return "<unknown>";
        }

        Project project = repository.getProject();
        return project.getName() + "/" + repository.getSlug();
    }

    /**
     * Reads subgit/status under the repository directory and parses it as JSON into an SgMessage;
     * a null read result gives null, and SVN read failures and malformed JSON are logged and also
     * give null.
     */
    public SgMessage getRepositoryStatus(Repository repository) {
        File repositoryDir = applicationPropertiesService.getRepositoryDir(repository);
        File statusFile = new File(repositoryDir, "subgit/status");

        try {
            String statusString = SVNFileUtil.readFile(statusFile);
            if (statusString == null) return null;

            return SgMessage.fromJson(new JSONObject(statusString));
        } catch(SVNException e) {
            LOG.info(e.getMessage(), e);
        } catch(JSONException e) {
            LOG.info(e.getMessage(), e);
        }

        return null;
    }

    public File getTempDirectory() {
        File tempDir = applicationPropertiesService.getTempDir();
        return new File(tempDir, "subgit");
    }

    public File getSubGitDirectory() {
        File homeDir = applicationPropertiesService.getHomeDir();
        return new File(homeDir, "subgit");
    }

    /**
     * Version-specific library folder under the home subgit directory, so each product build gets
     * its own folder; for example, version 3.0 with build 100 gives <home>/subgit/lib/3.0-100.
     */
    public File getLibDirectory() {
        ProductVersion platform = ProductVersion.getInstance();
        String libDirectoryName = platform.getVersion() + "-" + platform.getBuildNumber();
        File subgitDir = getSubGitDirectory();
        return new File(subgitDir, "lib/" + libDirectoryName);
    }

    /**
     * The cast and the file check sit inside the catch-all, so a null layout, a layout that is not
     * a BaseTranslator or any I/O error all read as not installed; the result is true only when
     * the run config file exists.
     */
    public boolean isRemoteMirrorInstalled(Repository repository) {
        try {
            File repoDir = getRepositoryPath(repository);
            BaseTranslator mirror = (BaseTranslator) RepositoryLayout.forDirectory(repoDir);
            return mirror.getRunConfigFile().isFile();
        } catch (Throwable t) {
            return  false;
        }
    }

    /**
     * Same guards as isRemoteMirrorInstalled, but checks the mirror's config file instead of its
     * run config file.
     */
    public boolean isRemoteMirrorConfigPresent(Repository repository) {
        try {
            File repoDir = getRepositoryPath(repository);
            BaseTranslator mirror = (BaseTranslator) RepositoryLayout.forDirectory(repoDir);
            return mirror.getConfigFile().isFile();
        } catch (Throwable t) {
            return  false;
        }
    }

    /**
     * A mirror counts as local when a repository can be located in the directory and neither
     * remote marker file is present; if locating throws, the answer is false before the remote
     * checks run.
     */
    public boolean isLocalMirrorInstalled(Repository repository) {
        try {
            File repoDir = getRepositoryPath(repository);
            org.tmatesoft.translator.sync2.RepositoryLocator.find(repoDir);

            return !isRemoteMirrorInstalled(repository) &&
                    !isRemoteMirrorConfigPresent(repository);
        } catch (Throwable t) {
            return  false;
        }
    }

    /**
     * True for either kind of mirror; the remote check runs first, and the local check repeats it
     * internally.
     */
    public boolean isSubGitInstalled(Repository repository) {
        return isRemoteMirrorInstalled(repository) || isLocalMirrorInstalled(repository);
    }

    /** The global authors file all mirrors share, as the authors service names it. */
    public File getGlobalAuthorsFile() {
        return authorsService.getGlobalAuthorsFile();
    }

    /**
     * Checks layout, opened repository and fully loaded settings in turn, returning false at the
     * first missing piece (no layout, uninitialized state, null URL); otherwise the answer comes
     * from settings.isStashServer on that URL. Any throwable is logged with the repository label
     * and gives false.
     */
    public boolean isSubGitInstalledByStash(Repository repository) {
        try {
            File repoDir = getRepositoryPath(repository);
            RepositoryLayout mirror = RepositoryLayout.forDirectory(repoDir);
            if (mirror == null) {
                return false;
            }

            AbstractRepository state = mirror.openRepository(getPlatform());
            if (!state.isInitialized()) {
                return false;
            }

            RegistrationSettings settings = state.loadSettingsFully();

            String hookUuid = settings.getUrl();
            if (hookUuid == null) {
                return false;
            }

            return settings.isStashServer(hookUuid);
        } catch (Throwable t) {
            LOG.info("Failed to detect SubGit installation for repository " + getRepositoryName(repository), t);

            return false;
        }
    }

    /**
     * Removes hooks from each listed Git location whose directory still exists, skipping locations
     * that have vanished; a null layout makes this a no-op. Unlike the detection methods,
     * exceptions from opening or removal reach the caller.
     */
    public void uninstallExistingHooks(Repository repository) {
        BaseTranslator mirror = RepositoryLayout.forDirectory(getRepositoryPath(repository));

        if (mirror == null)
            return;

        List<GitLocation> hooks = mirror.openRepository(getPlatform()).listAll();
        for (GitLocation hook : hooks) {
            if (hook.gitDirExists()) {
                hook.removeHooks();
            }
        }
    }

    /**
     * Returns a raw list of Integer repository IDs from the info storage, read under REPO_ADMIN
     * elevation. Entries without an ID are logged and skipped. If the operation throws part way,
     * the IDs gathered so far are still returned, so an empty list can mean either no repositories
     * or a failure.
     */
    @SuppressWarnings("unchecked")
    public List listRepositories() {
        final List repositories = new ArrayList();

        try {
            securityService.withPermission(Permission.REPO_ADMIN, "Refresh repository.").call(new Operation<Void, Exception>() {
                @Override
                public Void perform() throws Exception {
                    List<SgRepositoryInfo> repositoryInfos = repositoryInfoStorage.listRepositories();
                    for (SgRepositoryInfo repositoryInfo : repositoryInfos) {
                        Integer repositoryId = repositoryInfo.getRepositoryId();
                        if (repositoryId == null) {
                            LOG.info("Unknown repository id");

                            continue;
                        }

                        repositories.add(repositoryId);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            LOG.info("Failed to fetch SubGit managed repositories list", e);
        }

        return repositories;
    }

    /**
     * Registers an SgRepositorySync bound to this manager under the shared runner key; failures
     * are only logged, so callers get no signal that jobs may lack a runner.
     */
    public void registerSyncJobRunner() {
        Throwable t;

        try {
            schedulerService.registerJobRunner(SYNC_JOB_RUNNER_KEY, new SgRepositorySync(this));

            LOG.info("Successfully registered repository sync job runner " + SYNC_JOB_RUNNER_KEY);

            return;

        } catch (Throwable th) {
            t = th;
        }

        LOG.info("Failed to register repository sync job runner " + SYNC_JOB_RUNNER_KEY, t);
    }

    /**
     * Like registerSyncJobRunner, errors are logged and never thrown.
     */
    public void unregisterSyncJobRunner() {
        Throwable t;

        try {
            schedulerService.unregisterJobRunner(SYNC_JOB_RUNNER_KEY);

            LOG.info("Successfully unregistered repository sync job runner " + SYNC_JOB_RUNNER_KEY);

            return;

        } catch (Throwable th) {
            t = th;
        }

        LOG.info("Failed to unregister repository sync job runner " + SYNC_JOB_RUNNER_KEY, t);
    }

    /**
     * Starts from now with a floor of -1, so only the mirror's own timeout sets the interval and
     * the first run lands one interval from now.
     */
    public void scheduleRepositorySync(Repository repository) throws TranslatorException {
        scheduleRepositorySync(repository, System.currentTimeMillis(), -1);
    }

    /**
     * Each guard (null repository, null ID, null path, no mirror layout) returns quietly, the last
     * three after logging. A scheduler failure is logged rather than thrown, while errors from
     * opening the mirror or reading its entry are not caught here.
     */
    public void scheduleRepositorySync(Repository repository, long fetchStart, long minimalFetchInterval) throws TranslatorException {
        if (repository == null) {
            return;
        }

        Integer repositoryId = repository.getId();
        if (repositoryId == null) {
            LOG.info("Failed to fetch repository id for repository " + getRepositoryName(repository));

            return;
        }

        File repositoryPath = getRepositoryPath(repository);
        if (repositoryPath == null) {
            LOG.info("Failed to fetch repository path for repository " + getRepositoryName(repository));

            return;
        }

        BaseTranslator mirror = RepositoryLayout.forDirectory(repositoryPath);
        if (mirror == null) {
            LOG.info("Failed to resolve repository path for repository " + getRepositoryName(repository));

            return;
        }

        // The fetch interval in seconds is scaled by 1000 into the milliseconds used by Schedule.forInterval.
        long mirrorFetchInterval = mirror.openRepository(platform).loadRepositoryEntry().getTimeoutSeconds() * 1000L;
        String repositoryName = getRepositoryName(repository);
        String jobName = getJobName(repositoryId);
        Map<String, Object> jobParameters = new HashMap<String, Object>();
        jobParameters.put("REPOSITORY_ID", repositoryId);

        // The larger of the mirror interval and the caller's floor wins, and anything up to one
        // second falls back to one minute: a 0-second timeout with floor -1 gives max(0, -1) = 0,
        // so 60000 ms, while a 30-second timeout gives 30000 ms. This also keeps the interval
        // positive for the division in getSafeFetchStart.
        long syncInterval = Math.max(mirrorFetchInterval, minimalFetchInterval);
        if (syncInterval <= 1000) {
            syncInterval = 60000;
        }

        Date safeFetchStart = getSafeFetchStart(fetchStart, syncInterval);

        try {
            // RUN_ONCE_PER_CLUSTER makes each run happen on a single cluster node; the job repeats
            // every syncInterval ms starting at safeFetchStart.
            schedulerService.scheduleJob(JobId.of(jobName),
                    JobConfig.forJobRunnerKey(SYNC_JOB_RUNNER_KEY)
                            .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                            .withParameters(jobParameters)
                            .withSchedule(Schedule.forInterval(syncInterval, safeFetchStart))
            );

            LOG.info("Repository sync job " + jobName + " is scheduled for repository " + repositoryName + "; start: "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(safeFetchStart) + "; interval: " + syncInterval);

        } catch (SchedulerServiceException e) {
            LOG.info("Failed to schedule repository sync job " + jobName, e);
        }
    }

    /**
     * A future fetchStart is used as it is. Otherwise the start moves to the first point on
     * fetchStart's interval grid that lies after now: with fetchStart 0, now 250000 and interval
     * 60000, 250000 / 60000 = 4, giving 0 + 240000 + 60000 = 300000. The loop then adds whole
     * intervals while the estimate is not yet in the future, rereading the clock on each pass and
     * stopping after 1000 steps. fetchInterval must be non-zero.
     */
    private Date getSafeFetchStart(long fetchStart, long fetchInterval) {
        if (fetchStart > System.currentTimeMillis()) {
            return new Date(fetchStart);
        }

        long fetchEstimateStart = fetchStart + fetchInterval * (Math.abs(System.currentTimeMillis() - fetchStart) / fetchInterval) + fetchInterval;
        for (int i = 0; i < 1000 && fetchEstimateStart <= System.currentTimeMillis(); i++) {
            fetchEstimateStart += fetchInterval;
        }

        return new Date(fetchEstimateStart);
    }

    /**
     * The repository is looked up only for the log label, so a deleted repository is still
     * unscheduled by ID and logged as "<unknown>". Scheduler exceptions propagate; onUninstall
     * catches them.
     */
    public void unscheduleRepositorySync(Integer repositoryId) {
        if (repositoryId == null) {
            return;
        }

        String repositoryName = getRepositoryName(getRepositoryById(repositoryId));
        String jobName = getJobName(repositoryId);

        schedulerService.unscheduleJob(JobId.of(jobName));

        LOG.info("Repository sync job " + jobName + " is unscheduled for repository " + repositoryName);
    }

    private String getJobName(Integer repositoryId) {
        return SYNC_JOB_NAME_PREFIX + repositoryId;
    }

    /**
     * Publishes an SvnFetchEvent for the given ref changes; null or empty changes do nothing. With
     * a service user, the event is published while impersonating that user with REPO_ADMIN;
     * without one, it runs under REPO_ADMIN elevation of the current context. Any throwable is
     * logged with the repository name instead of being thrown.
     */
    public void forceRefreshRepository(final Repository repository, final Collection refChanges) {
        if (refChanges == null || refChanges.isEmpty()) {
            return;
        }

        Throwable t;
        try {
            Operation<Void, Exception> fetchOperation = new Operation<Void, Exception>() {
                public Void perform() throws Exception {
                    eventPublisher.publish(new SvnFetchEvent(SgRepositoryManager.this, repository, refChanges));

                    return null;
                }
            };

            ServiceUser user = getServiceUser();
            if (user == null) {
                securityService.withPermission(Permission.REPO_ADMIN, FETCH_SECURITY_MESSAGE).call(fetchOperation);

            } else {
                securityService.impersonating(user, FETCH_SECURITY_MESSAGE).withPermission(Permission.REPO_ADMIN).call(fetchOperation);
            }

            return;

        } catch (Throwable th) {
            t = th;
        }

        LOG.info("Failed to refresh repository '" + repository.getName() + "'", t);
    }

    /**
     * Deleting the storage record and cancelling the sync job are separate steps with separate
     * catches, so a storage failure does not stop the job from being unscheduled.
     */
    public void onUninstall(Integer repositoryId) {
        if (repositoryId == null) {
            return;
        }

        Throwable t;

        try {
            getRepositoryInfoStorage().deleteRepository(repositoryId);

        } catch (Throwable th) {
            t = th;

            LOG.info("Failed to unregister repository " + repositoryId, t);
        }

        try {
            unscheduleRepositorySync(repositoryId);

        } catch (Throwable th) {
            t = th;

            LOG.info("Failed to unschedule background job for repository: " + repositoryId + "; job name: " + getJobName(repositoryId), t);
        }
    }

    /**
     * Only records the ID in the info storage; no sync job is scheduled here.
     */
    public void onInstallCompleted(Integer repositoryId) {
        if (repositoryId == null) {
            return;
        }

        getRepositoryInfoStorage().storeRepository(repositoryId);
    }

    /**
     * Answers from the info storage record alone, not from the files on disk that the mirror
     * checks inspect; a null ID gives false.
     */
    public boolean isInstalled(Integer repositoryId) {
        if (repositoryId == null) {
            return false;
        }

        return getRepositoryInfoStorage().isInstalled(repositoryId);
    }

    /**
     * Passes the plugin's own subgit temp folder, together with the given base directory, to
     * platform.prepareTempDirs.
     */
    public void configureTempAndJNADirectory(File baseTempDir) {
        File tempDir = getTempDirectory();
        platform.prepareTempDirs(tempDir, baseTempDir);
    }

    /**
     * Creates the service user on the first call and caches the result for the manager's lifetime.
     * If creation throws, SERVICE_USER_STUB is cached instead, and null is returned from then on.
     * compareAndSet keeps only the first stored value when threads race, though each racing thread
     * may still attempt creation; the identity check against the stub decides whether null is
     * returned.
     */
    @Nullable
    public ServiceUser getServiceUser() {
        if (serviceUser.get() == null) {
            ServiceUser user;

            try {
                user = createServiceUser();

            } catch (Throwable t) {
                LOG.info("Failed to create service user: " + SERVICE_USER_NAME, t);

                user = SERVICE_USER_STUB;
            }

            serviceUser.compareAndSet(null, user);
        }

        ServiceUser user = serviceUser.get();
        if (user == SERVICE_USER_STUB) {
            return null;
        }

        return user;
    }

    /**
     * Creation runs under global ADMIN elevation; any exception passes to getServiceUser, which
     * then caches the stub.
     */
    @Nullable
    private ServiceUser createServiceUser() {
        return securityService.withPermission(Permission.ADMIN, "Create SVN Mirror service account.").call(new Operation<ServiceUser, RuntimeException>() {
            public ServiceUser perform() {
                return userAdminService.createServiceUser(SERVICE_USER_NAME);
            }
        });
    }

    /**
     * Sentinel that getServiceUser stores after a failed creation and compares by identity, so it
     * is never handed to callers. Every name field is SERVICE_USER_NAME, the ID is -1, and it
     * reports itself as inactive.
     */
    static class ServiceUserStub implements ServiceUser {

        public Object accept(@Nonnull StashUserVisitor visitor) {
            return visitor.visit(this);
        }

        @Nonnull
        @Override
        public String getDisplayName() {
            return SERVICE_USER_NAME;
        }

        @Nullable
        @Override
        public Integer getId() {
            return -1;
        }

        @Nonnull
        public UserType getType() {
            return UserType.SERVICE;
        }

        public boolean isActive() {
            return false;
        }

        @Nonnull
        public String getSlug() {
            return SERVICE_USER_NAME;
        }

        @Override
        public String getEmailAddress() {
            return SERVICE_USER_NAME;
        }

        @Nonnull
        @Override
        public String getName() {
            return SERVICE_USER_NAME;
        }
    }
}
