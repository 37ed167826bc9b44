/*
 * Acts as the hub that the mirror plugin's other parts use to reach the Stash services injected
 * here. It works out, from marker files on disk, which stage a repository's SVN mirror is in. It
 * then builds settings snapshots for the global, project and repository scopes by layering
 * computed values over inherited settings chains. It also finds or creates a service account,
 * through version-dependent reflection, so that SVN fetch events can be published with
 * repository-admin rights. Most reads go loadState → getRepositoryStage →
 * loadInstallConfiguration/loadConflicts/initDefaultSetting →
 * settingsService.createValuesSettings(...).snapshot(SgMirrorOption.all()).
 */
package org.tmatesoft.subgit.stash.mirror;

import ch.qos.logback.classic.Level;

import com.shared.lib.core.errors.CoreException;
import org.tmatesoft.translator.util.FileUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryMetadataService;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserAdminService;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Operation;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jgit.lib.RepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsService;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsType;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.subgit.stash.web.SgLicenseManager;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SvnFetchEvent;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.setup.SubGitRepository;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;

public class SgMirrorService {

    /**
     * Used as both the account name and its display name when the service account is created, and
     * as the name looked up before creating it.
     */
    static final String SERVICE_USER_NAME = ProductVersion.getInstance().getReadableName();
    /**
     * Passed as the label only by the ServiceUserCreateRequest path; the older createUser path
     * takes no label.
     */
    static final String SERVICE_USER_LABEL = ProductVersion.getInstance().getProgramName();
    /**
     * Always the support address at the domain from ProductVersion.getInstance().getHost().
     */
    static final String SERVICE_EMAIL = "support@" + ProductVersion.getInstance().getHost();


    /**
     * Reason string handed to the security service whenever forceRepositoryRefresh raises
     * permissions or impersonates.
     */
    private static final String FETCH_SECURITY_MESSAGE = "New changes were fetched from SVN repository";

    private final Logger log;
    private final SgSubversionService subversionService;
    private final SecurityService securityService;
    final UserAdminService userAdminService;
    final UserService userService;
    private final RepositoryService repositoryService;
    private final StashAuthenticationContext authenticationContext;
    private final ProjectService projectService;
    private final ApplicationPropertiesService applicationPropertiesService;
    final EventPublisher eventPublisher;
    private final NavBuilder navBuilder;
    private final SgLicenseManager licenseManager;
    private final SgAuthorsService authorsService;
    private final SgUnsyncedService conflictsService;
    private final PlatformEnvironment platform;
    private final SgSettingsService settingsService;
    private final RepositoryMetadataService repositoryMetadataService;
    private final SgLoggerFactory loggerFactory;

    final AtomicInteger serviceUserId = new AtomicInteger(-1);

    /**
     * The logger is the "service" logger from the same factory that setLogLevel later adjusts. The
     * platform is detected for the running JVM rather than injected.
     */
    public SgMirrorService(ApplicationPropertiesService applicationPropertiesService,
                           RepositoryService repositoryService,
                           RepositoryMetadataService repositoryMetadataService,
                           ProjectService projectService,
                           EventPublisher eventPublisher,
                           SgLicenseManager licenseManager,
                           SgSubversionService subversionService,
                           SecurityService securityService,
                           UserAdminService userAdminService,
                           UserService userService,
                           StashAuthenticationContext authenticationContext,
                           SgAuthorsService authorsService,
                           SgUnsyncedService conflictsService,
                           SgSettingsService settingsService,
                           SgLoggerFactory loggerFactory,
                           NavBuilder navBuilder) {
        this.repositoryMetadataService = repositoryMetadataService;
        this.log = loggerFactory.getLogger("service");
        this.loggerFactory = loggerFactory;
        this.projectService = projectService;
        this.conflictsService = conflictsService;
        this.navBuilder = navBuilder;
        this.subversionService = subversionService;
        this.eventPublisher = eventPublisher;
        this.applicationPropertiesService = applicationPropertiesService;
        this.repositoryService = repositoryService;
        this.securityService = securityService;
        this.userAdminService = userAdminService;
        this.userService = userService;
        this.authenticationContext = authenticationContext;
        this.licenseManager = licenseManager;
        this.authorsService = authorsService;
        this.settingsService = settingsService;
        this.platform = PlatformEnvironment.forCurrentPlatform();
    }

    /**
     * Builds the inheritance chain by recursion before wrapping the requested scope. A repository
     * scope in project 7 calls createSettings(forProjectId(7)), which calls
     * createSettings(global()), which starts from createDefaultSettings. Each level then wraps its
     * parent with createStashSettings for its own settings type. Nothing is cached, so every call
     * rebuilds the whole chain.
     */
    public SgSettings createSettings(SgMirrorScope scope) {
        SgSettings parent;

        if (scope.isGlobal()) {
            parent = settingsService.createDefaultSettings();
        } else if (scope.isProject()) {
            parent = createSettings(SgMirrorScope.global());
        } else {
            parent = createSettings(SgMirrorScope.forProjectId(scope.getProjectId()));
        }

        return settingsService.createStashSettings(scope.getSettingsType(), parent, scope);
    }

    public PlatformEnvironment getPlatform() {
        return this.platform;
    }

    /**
     * Read by loadInstallConfiguration when active is false, that is, for a repository in the
     * CONFIGURED stage.
     */
    @NotNull
    public File getUserVisibleConfigFile(BaseTranslator layout) {
        return new File(layout.getSubgitDir(), "config");
    }

    /**
     * Its presence while the run config file is absent is what getRepositoryStage reports as
     * CONFIGURED.
     */
    @NotNull
    public File getUserHiddenConfigFile(BaseTranslator layout) {
        return new File(layout.getSubgitDir(), "stash.config");
    }

    /**
     * Together with a readable run config file this marks a repository as INSTALLED. It is the
     * file loadInstallConfiguration reads when active is true.
     */
    @NotNull
    public File getActiveUserVisibleConfigFile(BaseTranslator layout) {
        return new File(layout.getRunDir(), "stash.config");
    }

    /**
     * Publishes an SvnFetchEvent for the repository, wrapped in an Operation, so that the publish
     * runs with REPO_ADMIN permission. A null repository, or a null or empty change collection,
     * makes this a no-op. Any Throwable, including a failure inside an event listener, is logged
     * at info and swallowed.
     */
    public void forceRepositoryRefresh(final Repository repository, final Collection svnRefChanges) {
        if (svnRefChanges == null || svnRefChanges.isEmpty() || repository == null) {
            return;
        }

        try {
            Operation<Void, RuntimeException> o = new Operation<Void, RuntimeException>() {
                @Override
                public Void perform() {
                    // The raw collection is copied when perform runs, so it is read at publish
                    // time, inside the permission scope.
                    ArrayList refChanges = new ArrayList(svnRefChanges);
                    eventPublisher.publish(new SvnFetchEvent(SgMirrorService.this, repository, SgRefChange.toRefChanges(refChanges)));
                    return null;
                }
            };

            // getServiceUser also returns null when the lookup or creation failed. In that case
            // permission is raised for whatever context is current, without impersonation.
            StashUser serviceUser = getServiceUser();
            if (serviceUser == null) { // getServiceUser returns null if a user is already authenticated
                securityService.withPermission(Permission.REPO_ADMIN, FETCH_SECURITY_MESSAGE).call(o);
            } else {
                securityService.impersonating(serviceUser, FETCH_SECURITY_MESSAGE).withPermission(Permission.REPO_ADMIN).call(o);
            }
        } catch (Throwable e) {
            log.info("Failed to refresh repository '" + repository.getName() + "'", e);
        }

    }

    /**
     * Picks the lookup strategy. If the ServiceUserCreateRequest class cannot be loaded, only the
     * legacy path runs. Otherwise the service-user API is tried first, and a missing class, a
     * missing method or a NoSuchElementException drops back to the legacy path. Any other
     * Throwable is logged and turned into null, so callers must handle null.
     */
    @Nullable
    public StashUser getServiceUser() {
        // if there is already an authenticated user,
        // we don't need a service user at all
        if (this.authenticationContext.getCurrentUser() != null) {
            return null;
        }

        try {
            if (isStashPre39xVersion()) {
                return findOrCreateServiceUserPre39x();
            } else {
                try {
                    return findOrCreateServiceUser();
                } catch (ClassNotFoundException ex) {
                    log.info("Failed to obtain service user: " + SERVICE_USER_NAME, ex);
                    return findOrCreateServiceUserPre39x();
                } catch (NoSuchMethodException ex) {
                    log.info("Failed to obtain service user: " + SERVICE_USER_NAME, ex);
                    return findOrCreateServiceUserPre39x();
                } catch (NoSuchElementException ex) {
                    log.info("Failed to obtain service user: " + SERVICE_USER_NAME, ex);
                    return findOrCreateServiceUserPre39x();
                }
            }
        } catch (Throwable ex) {
            log.info("Failed to obtain service user: " + SERVICE_USER_NAME, ex);
            return null;
        }
    }

    /**
     * Class.forName is called with initialize set to false and the plugin's own class loader, so
     * it only probes whether the class is visible. Any failure to load it, not just
     * ClassNotFoundException, is treated as the older API.
     */
    private boolean isStashPre39xVersion() {
        try {
            Class<?> serviceUserClazz = Class.forName("com.atlassian.stash.user.ServiceUserCreateRequest", false, getClass().getClassLoader());
            return false;
        } catch (Throwable e) {
            return true;
        }
    }

    @Nullable
    private StashUser findOrCreateServiceUser() throws ClassNotFoundException, NoSuchMethodException {
        return securityService.withPermission(Permission.ADMIN, "Obtain SVN Mirror service account").call(new Operation<StashUser, RuntimeException>() {
            public StashUser perform() {
                try {
                    StashUser serviceUser = (StashUser) UserService.class.getMethod("getServiceUserByName", String.class).invoke(userService, SERVICE_USER_NAME);

                    if (serviceUser == null) {
                        //even if we couldn't find a service user by username it doesn't mean that this user doesn't exist,
                        //so we should try to find this user by email address before create a new one
                        serviceUser = (StashUser) UserService.class.getMethod("findUserByNameOrEmail", String.class).invoke(userService, SERVICE_EMAIL);
                    }

                    if (serviceUser != null) {
                        return serviceUser;
                    }

                    Class<?> serviceUserRequestClazz = Class.forName("com.atlassian.stash.user.ServiceUserCreateRequest");

                    Class<?> builderClazz = Class.forName("com.atlassian.stash.user.ServiceUserCreateRequest$Builder");

                    // The values returned by the builder's setter calls are discarded; build() is
                    // invoked on the same builder object those setters were called on.
                    Object builder = builderClazz.getConstructor().newInstance();

                    builderClazz.getMethod("name", String.class).invoke(builder, SERVICE_USER_NAME);
                    builderClazz.getMethod("displayName", String.class).invoke(builder, SERVICE_USER_NAME);
                    builderClazz.getMethod("label", String.class).invoke(builder, SERVICE_USER_LABEL);
                    builderClazz.getMethod("emailAddress", String.class).invoke(builder, SERVICE_EMAIL);
                    builderClazz.getMethod("active", Boolean.TYPE).invoke(builder, true);


                    Object request = builderClazz.getMethod("build").invoke(builder);

                    return (StashUser) UserAdminService.class.getMethod("createServiceUser", serviceUserRequestClazz).invoke(userAdminService, request);
                } catch (Throwable e) {
                    // Throws the original throwable unchanged, checked ones included, so a
                    // ClassNotFoundException or NoSuchMethodException can leave perform and reach
                    // the matching catch clauses in getServiceUser.
                    throw rethrow(e);
                }
            }
        });
    }

    @Nullable
    private StashUser findOrCreateServiceUserPre39x() {
        return securityService.withPermission(Permission.ADMIN, "Obtain SVN Mirror service account").call(new Operation<StashUser, RuntimeException>() {
            @Override
            public StashUser perform() {
                StashUser user = null;
                try {
                    try {
                        user = (StashUser) UserService.class.getMethod("findUserByNameOrEmail", String.class).invoke(userService, SERVICE_USER_NAME);
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (user != null) {
                        return user;
                    }
                    try {
                        user = (StashUser) UserService.class.getMethod("findUserByNameOrEmail", String.class).invoke(userService, SERVICE_EMAIL);
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (user != null) {
                        return user;
                    }
                    try {
                        user = (StashUser) UserService.class.getMethod("findUserByName", String.class).invoke(userService, SERVICE_USER_NAME);
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (user != null) {
                        return user;
                    }
                    try {
                        user = (StashUser) UserService.class.getMethod("findUserByEmail", String.class).invoke(userService, SERVICE_EMAIL);
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (user != null) {
                        return user;
                    }
                    try {
                        // The fourth argument is a fresh random UUID string on each call. The
                        // six-argument variant below is tried only if this call returned null or
                        // does not exist.
                        user = (StashUser) UserAdminService.class.getMethod("createUser", String.class, String.class, String.class, String.class, String.class).invoke(userAdminService, SERVICE_USER_NAME, "SVN Mirror", SERVICE_EMAIL, UUID.randomUUID().toString(), "");
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (user != null) {
                        return user;
                    }
                    try {
                        user = (StashUser) UserAdminService.class.getMethod("createUser", String.class, String.class, String.class, String.class, String.class, Boolean.TYPE).invoke(userAdminService, SERVICE_USER_NAME, "SVN Mirror", SERVICE_EMAIL, UUID.randomUUID().toString(), "", true);
                    } catch (NoSuchMethodException ignored) {
                    }
                    return user;
                } catch (Throwable e) {
                    return null;
                }
            }
        });
    }

    public NavBuilder getNavBuilder() {
        return this.navBuilder;
    }

    public SgSubversionService getSubversionService() {
        return this.subversionService;
    }

    public RepositoryService getRepositoryService() {
        return this.repositoryService;
    }

    public ProjectService getProjectService() {
        return this.projectService;
    }

    public ApplicationPropertiesService getApplicationPropertiesService() {
        return applicationPropertiesService;
    }

    public SgAuthorsService getAuthorsService() {
        return this.authorsService;
    }

    public SgLicenseManager getLicenseManager() {
        return this.licenseManager;
    }

    /**
     * Unrecognised names fall back to WARN: "debug" gives DEBUG, while "verbose" gives WARN. The
     * confirmation is logged at warn after the change, so it appears unless the new level is ERROR
     * or OFF.
     */
    public void setLogLevel(String level) {
        Level l = Level.toLevel(level, Level.WARN);
        this.loggerFactory.setLevel(l);
        this.log.warn("log level set to [" + l + "]");
    }

    /**
     * Classifies a repository directory by which files are readable, checking in this order. It
     * returns EXTERNAL_LOCAL if isLocalMirrorInstalled says so, and INITIAL if the config file is
     * missing. It returns CONFIGURED for a hidden stash.config without a run config, and INSTALLED
     * for a run config plus an active stash.config. A run config without the active file gives
     * LEGACY when the legacy status JSON holds a "status" object, otherwise EXTERNAL_REMOTE.
     * Failing all of these, a readable legacy status file gives LEGACY, else UNKNOWN.
     */
    private SgMirrorStage getRepositoryStage(File localDir) {
        if (isLocalMirrorInstalled(localDir)) {
            return SgMirrorStage.EXTERNAL_LOCAL;
        }

        BaseTranslator layout = RepositoryLayout.forDirectory(localDir);
        File gitCore = layout.getConfigFile();
        File svnInfo = layout.getRunConfigFile();
        File configFile = getUserHiddenConfigFile(layout);
        File activeConfigFile = getActiveUserVisibleConfigFile(layout);
        File legacyStatusFile = new File(layout.getSubgitDir(), "status");

        boolean fetched = SgFileUtil.isFileExistsAndReadable(svnInfo);
        boolean installed = SgFileUtil.isFileExistsAndReadable(gitCore);
        boolean activeConfigFileExists = SgFileUtil.isFileExistsAndReadable(activeConfigFile);
        boolean configFileExists = SgFileUtil.isFileExistsAndReadable(configFile);

        if (!installed) {
            return SgMirrorStage.INITIAL;
        }

        if (configFileExists && !fetched) {
            return SgMirrorStage.CONFIGURED;
        }

        if (fetched && activeConfigFileExists) {
            return SgMirrorStage.INSTALLED;
        }

        if (fetched) {
            // Any exception while opening or loading the registration settings is ignored. The
            // check then falls through to the legacy status test below.
            AbstractRepository v = layout.openRepository(getPlatform());
            try {
                RegistrationSettings status = v.loadSettingsFully();
                if (status != null && status.getUrl() != null && status.isStashServer(status.getUrl())) {
                    if (loadLegacyStatus(legacyStatusFile) != null) {
                        return SgMirrorStage.LEGACY;
                    }
                }
            } catch (Exception e) {
                // ignore (the settings' TranslatorException arrives undeclared)
            }
            if (loadLegacyStatus(legacyStatusFile) != null) {
                return SgMirrorStage.LEGACY;
            }
            return SgMirrorStage.EXTERNAL_REMOTE;
        }

        // Reached only when the config file exists but neither the run config nor the hidden
        // stash.config is readable.
        if (SgFileUtil.isFileExistsAndReadable(legacyStatusFile)) {
            return SgMirrorStage.LEGACY;
        }

        return SgMirrorStage.UNKNOWN;
    }

    /**
     * Returns a snapshot over all mirror options, with STAGE always set. Without a license the
     * result is global settings with NO_LICENSE, whatever scope was asked for. The global and
     * project scopes get GLOBAL or PROJECT plus a few extra values. A repository scope gets
     * MISSING unless the repository exists and belongs to the scope's project.
     */
    public SgSettingsSnapshot loadState(SgMirrorScope scope) {
        Map values = new HashMap();

        if (!getLicenseManager().hasLicense()) {
            values.put(SgMirrorOption.STAGE, SgMirrorStage.NO_LICENSE);
            return settingsService.createValuesSettings(SgMirrorScope.global().getSettingsType(),
                    createSettings(SgMirrorScope.global()),
                    values).snapshot(SgMirrorOption.all());
        }

        if (scope.isGlobal()) {
            SgSettings snapshot = createSettings(scope);

            // The global authors file text is exposed as the AUTHORS value, and the scheduler and
            // long-poll options are copied as explicit values when the global level has none of
            // its own.
            String globalAuthorsText = SgTextUtil.loadTextFileContents(getAuthorsService().getGlobalAuthorsFile());

            values.put(SgMirrorOption.AUTHORS, globalAuthorsText);
            values.put(SgMirrorOption.STAGE, SgMirrorStage.GLOBAL);

            initDefaultSetting(snapshot, SgMirrorOption.SCHEDULER_OPTIONS, scope.getSettingsType(), values);
            initDefaultSetting(snapshot, SgMirrorOption.LONG_POLL_OPTIONS, scope.getSettingsType(), values);

            return settingsService.createValuesSettings(scope.getSettingsType(), snapshot, values).snapshot(SgMirrorOption.all());
        } else if (scope.isProject()) {
            Project project = projectService.getById(scope.getProjectId());

            values.put(SgMirrorOption.STAGE, SgMirrorStage.PROJECT);
            // An unknown project id still yields the PROJECT stage, just without a key or name.
            if (project != null) {
                values.put(SgMirrorOption.PROJECT_KEY, project.getKey());
                values.put(SgMirrorOption.PROJECT_NAME, project.getName());
            }

            return settingsService.createValuesSettings(scope.getSettingsType(), createSettings(scope), values).snapshot(SgMirrorOption.all());
        } else {
            int repositoryId = scope.getRepositoryId();
            Repository repository = repositoryService.getById(repositoryId);

            // Requires the repository's project to match the scope: repository 12 in project 3,
            // requested through a scope for project 5, is reported as MISSING.
            if (repository != null && repository.getProject().getId().intValue() == scope.getProjectId()) {
                File repoLocationDir = applicationPropertiesService.getRepositoryDir(repository);
                RepositoryLayout repoLayout = RepositoryLayout.forDirectory(repoLocationDir);

                SgMirrorStage stage = getRepositoryStage(repoLocationDir);

                SgSettings snapshot = createSettings(scope);

                // Only these two stages read a config file. CONFIGURED reads config in the subgit
                // dir and INSTALLED reads stash.config in the run dir. When PAUSED resolves to
                // true, INSTALLED becomes PAUSED. The unboxing needs PAUSED to resolve to a
                // Boolean.
                if (stage == SgMirrorStage.CONFIGURED) {
                    snapshot = loadInstallConfiguration(scope, repository, repoLayout, snapshot, false);
                } else if (stage == SgMirrorStage.INSTALLED) {
                    snapshot = loadInstallConfiguration(scope, repository, repoLayout, snapshot, true);
                    stage = (Boolean) snapshot.get(SgMirrorOption.PAUSED) ? SgMirrorStage.PAUSED : stage;
                }

                // Conflicts are loaded for every stage that reaches this point, INITIAL included.
                SgUnsyncedRef[] conflicts = loadConflicts(repository, repoLayout);

                values.put(SgMirrorOption.STAGE, stage);
                values.put(SgMirrorOption.DEFAULT_SVN_CACHE_PATH, getSubversionService().getDefaultCachePath());
                values.put(SgMirrorOption.REPOSITORY_PATH, repoLocationDir);
                values.put(SgMirrorOption.REPOSITORY_EMPTY, this.repositoryMetadataService.isEmpty(repository));
                values.put(SgMirrorOption.REPOSITORY_NAME, repository.getName());
                values.put(SgMirrorOption.REPOSITORY_SLUG, repository.getSlug());
                values.put(SgMirrorOption.PROJECT_KEY, repository.getProject().getKey());
                values.put(SgMirrorOption.PROJECT_NAME, repository.getProject().getName());
                // With two unsynced refs, UNSYNCED_REFS holds a two-element array and
                // HAS_UNSYNCED_REFS is true. With none, the array is replaced by null and the flag
                // is false.
                values.put(SgMirrorOption.UNSYNCED_REFS, conflicts.length > 0 ? conflicts : null);
                values.put(SgMirrorOption.HAS_UNSYNCED_REFS, conflicts.length > 0);
                values.put(SgMirrorOption.SVN_UUID, loadSvnUUID(repository));

                // The two branches copy different sets of inherited values. Because PAUSED was
                // substituted above, a paused repository takes the second branch.
                if (stage == SgMirrorStage.INITIAL) {
                    //init default values for the settings that shouldn't be initialized
                    //with real values when their stages are Initial
                    initDefaultSetting(snapshot, SgMirrorOption.CREDENTIALS, scope.getSettingsType(), values);
                    initDefaultSetting(snapshot, SgMirrorOption.CORE_DEFAULT_DOMAIN, scope.getSettingsType(), values);
                    initDefaultSetting(snapshot, SgMirrorOption.LAYOUT_TYPE, scope.getSettingsType(), values);
                } else if (stage == SgMirrorStage.CONFIGURED || stage == SgMirrorStage.INSTALLED || stage == SgMirrorStage.PAUSED) {
                    //init default values for the settings that aren't set explicitly
                    //in the configured, installed or paused stages
                    initDefaultSetting(snapshot, SgMirrorOption.SVN_MINIMAL_REVISION, scope.getSettingsType(), values);
                    initDefaultSetting(snapshot, SgMirrorOption.TRANSLATE_IGNORES, scope.getSettingsType(), values);
                    initDefaultSetting(snapshot, SgMirrorOption.TRANSLATE_EOLS, scope.getSettingsType(), values);
                    initDefaultSetting(snapshot, SgMirrorOption.AUTHORS_MAPPING, scope.getSettingsType(), values);
                    initDefaultSetting(snapshot, SgMirrorOption.SVN_FETCH_INTERVAL, scope.getSettingsType(), values);
                    initDefaultSetting(snapshot, SgMirrorOption.CREDENTIALS, scope.getSettingsType(), values);
                    initDefaultSetting(snapshot, SgMirrorOption.CORE_DEFAULT_DOMAIN, scope.getSettingsType(), values);
                }

                return settingsService.createValuesSettings(scope.getSettingsType(), snapshot, values).snapshot(SgMirrorOption.all());
            } else {
                SgSettings snapshot = createSettings(scope);

                values.put(SgMirrorOption.STAGE, SgMirrorStage.MISSING);
                return settingsService.createValuesSettings(scope.getSettingsType(), snapshot, values).snapshot(SgMirrorOption.all());
            }
        }
    }

    /**
     * With active set, stash.config under layout.getRunDir() is read, otherwise config under layout.getSubgitDir().
     * Any failure is rethrown unchanged.
     */
    public SgSettings loadInstallConfiguration(SgMirrorScope scope, Repository repository, BaseTranslator layout, SgSettings defaults, boolean active) {
        // A repository without an id fails before any file is read. The config text is parsed over
        // the given defaults, and the raw config and repository authors text are then layered on
        // top as the CONFIG and AUTHORS values.
        try {
            if (repository.getId() == null) {
                throw new SgException("Missing repository Id [" + scope + "]");
            }
            String config = SgTextUtil.loadTextFileContents(active ? getActiveUserVisibleConfigFile(layout) : getUserVisibleConfigFile(layout));
            SgSettings snapshot = settingsService.createConfigSettings(scope.getSettingsType(), defaults, config);

            Map values = new HashMap();
            values.put(SgMirrorOption.CONFIG, config);

            String authorsText = SgTextUtil.loadTextFileContents(layout.getAuthorsFile());
            values.put(SgMirrorOption.AUTHORS, authorsText);

            return settingsService.createValuesSettings(scope.getSettingsType(), snapshot, values);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the nested "status" value only when it is a JSON object. {"status":{"a":1}} gives a
     * map with key a, while {"status":"ok"}, a null parse result or an SgException from reading
     * all give null. JSON syntax errors from Gson are not caught here.
     */
    public Map loadLegacyStatus(File file) {
        try {
            String content = SgTextUtil.loadTextFileContents(file);
            Map gsonified = new GsonBuilder().create().fromJson(content, Map.class);
            if (gsonified == null) {
                return null;
            }

            return gsonified.get("status") instanceof Map ? (Map) gsonified.get("status") : null;
        } catch (SgException e) {
            return null;
        }
    }

    /**
     * Reads the UUID file from the repository's layout as text. An SgException while reading gives
     * null, which loadState stores as SVN_UUID.
     */
    public String loadSvnUUID(Repository repository) {
        File repoLocationDir = applicationPropertiesService.getRepositoryDir(repository);
        BaseTranslator layout = RepositoryLayout.forDirectory(repoLocationDir);
        try {
            return SgTextUtil.loadTextFileContents(layout.getUuidFile());
        } catch (SgException ignore) {
            //ignore
        }
        return null;
    }

    /**
     * Opens the translator repository, lists the branches of its loaded entry and asks the
     * conflicts service about the first one only. It logs the count and the elapsed milliseconds.
     * An empty branch list or a TranslatorException gives an empty array, never null. The cast
     * needs openRepository to return a SubGitRepository.
     */
    private SgUnsyncedRef[] loadConflicts(Repository repository, BaseTranslator repoLayout) {
        long tstart = System.currentTimeMillis();
        SubGitRepository versionedStorage = (SubGitRepository) repoLayout.openRepository(this.platform);
        try {
            final List<GitLocation> references = versionedStorage.listBranches(versionedStorage.loadRepositoryEntry());

            if (references.size() > 0) {
                final GitLocation latestRef = references.get(0);
                final List<SgUnsyncedRef> conflicts = conflictsService.loadConflicts(repository, latestRef);
                AppLogger.getLogger().info("conflicts loaded (%s) in %sms", conflicts.size(), (System.currentTimeMillis() - tstart));
                return conflicts.toArray(new SgUnsyncedRef[conflicts.size()]);
            }
        } catch (TranslatorException e) {
            AppLogger.getLogger().info(e.getMessage(), e);
        }

        return new SgUnsyncedRef[] {};
    }

    /**
     * When the type-specific lookup for the scope's settings type returns null, the value from the
     * untyped lookup is copied into values. That value then becomes explicit in the snapshot built
     * from values.
     */
    private void initDefaultSetting(SgSettings snapshot, SgSetting setting, SgSettingsType type, Map values) {
        if (snapshot.get(setting, type) == null) {
            values.put(setting, snapshot.get(setting));
        }
    }

    /**
     * Normalises line endings before writing UTF-8 bytes, with CRLF replaced before lone CR so
     * that one break does not become two. "a\r\n\tb\r" becomes "a\n    b" after tabs turn into
     * four spaces and trim runs. value must be non-null. Encoding and write failures are logged at
     * info and not thrown.
     */
    public void writeTextFileContents(File file, String value) {
        try {
            FileUtils.writeBytes(file, value.replace("\r\n", "\n").replace("\r", "\n").replace("\t", "    ").trim()
                    .getBytes("UTF-8"));
        } catch (UnsupportedEncodingException | CoreException e) {
            log.info(e.getMessage(), e);
        }
    }

    /**
     * RepositoryLocator.find must succeed for the directory. The result is then true only when
     * neither the config file nor the run config file is readable. Any Throwable gives false.
     */
    private static boolean isLocalMirrorInstalled(File localDir) {
        try {
            org.tmatesoft.translator.sync2.RepositoryLocator.find(localDir);

            BaseTranslator layout = RepositoryLayout.forDirectory(localDir);
            File gitCore = layout.getConfigFile();
            File svnInfo = layout.getRunConfigFile();

            return !SgFileUtil.isFileExistsAndReadable(gitCore) && !SgFileUtil.isFileExistsAndReadable(svnInfo);
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Both the output and error streams of the returned reporter wrap SVNFileUtil.DUMMY_OUT.
     */
    public org.tmatesoft.translator.process.ConsoleReporter getDummyConsole() {
        return new org.tmatesoft.translator.process.ConsoleReporter(new PrintStream(SVNFileUtil.DUMMY_OUT), new PrintStream(SVNFileUtil.DUMMY_OUT));
    }

    /**
     * Opens the directory as a bare JGit repository. Any failure from build, such as an
     * IOException, is rethrown unchanged through rethrow.
     */
    public org.eclipse.jgit.lib.Repository createGitRepository(File gitCoreDir) {
        try {
            RepositoryBuilder builder = new RepositoryBuilder();
            builder.setBare();
            builder.setGitDir(gitCoreDir);
            return builder.build();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * T is erased at runtime, so the cast never fails and any throwable, checked or not, is thrown
     * as is without wrapping. The RuntimeException return type lets callers write "throw
     * rethrow(e)" so the compiler treats the branch as ending. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

}
