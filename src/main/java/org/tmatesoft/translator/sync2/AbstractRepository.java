/*
 * Defines the base class for a repository that the translator manages; every path comes from the
 * BaseTranslator layout, and registry locations and file permissions come from the
 * PlatformEnvironment. Its public operations check the registration key against the build date,
 * install or upgrade binaries, helper scripts and auth files, write sync dates into each Git
 * location, open authenticated SVN sessions, merge registration settings from several registries,
 * shut the daemon down under a lock, and delete installed files. Many of them first load the
 * LaunchConfiguration with loadRepositoryInfo() and then walk the GitLocation list built by
 * listBranches(). Subclasses supply the repository id, backend options, hook and layout commands,
 * install preparation, uninstall and the reader. The only mutable state is the credentials
 * factory, the enabled flag and the authentication mode, and createRepository reads two of these.
 */
package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.EditorContext;
import org.tmatesoft.translator.core.layout.CommitAuthorCollector;
import org.tmatesoft.translator.util.FileUtils;
import com.shared.git.core.util.PathUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.auth.AuthenticationOptions;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;
import org.tmatesoft.translator.command.IgnoreMatcher;
import org.tmatesoft.translator.command.InstallListener;
import org.tmatesoft.translator.command.LicenseListener;
import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.command.UnregisterTask;
import org.tmatesoft.translator.command.file.DeleteFileAction;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.command.file.RenameAction;
import org.tmatesoft.translator.config.AuthFileWriter;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.ProcessCommand;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.crypto.LicenseStore;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.crypto.RegistrationException;
import org.tmatesoft.translator.crypto.RegistryUrl;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.LicenseCheckRecord;
import org.tmatesoft.translator.util.Messages;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractRepository {

    public static final String paths = "refs/subgit/";
    public static final String DEFAULT_NAME = "default";

    @NotNull
    private final BaseTranslator layout;

    @NotNull
    private final PlatformEnvironment environment;

    /**
     * Authentication mode; it starts as AuthenticationOptions.DEFAULT, and createRepository passes
     * it on when it has to build a credentials factory from the repository options.
     */
    @NotNull
    protected AuthenticationOptions mode;

    /**
     * Explicit credentials factory; when it is non-null, createRepository uses it instead of
     * deriving one from the launch configuration.
     */
    @Nullable
    private SvnAuthenticationManagerFactory credentials;

    /**
     * Enabled flag; this class only stores it and returns it.
     */
    private boolean ready;

    protected AbstractRepository(@NotNull PlatformEnvironment environment, @NotNull BaseTranslator layout) {
        this.environment = environment;
        this.layout = layout;
        this.mode = AuthenticationOptions.DEFAULT;
    }

    @NotNull
    public BaseTranslator getLayout() {
        return layout;
    }

    @NotNull
    public PlatformEnvironment getEnvironment() {
        return environment;
    }

    /**
     * getRootDir(), getDir() and the methods below all resolve to the layout's root directory.
     */
    @NotNull
    public File getRepositoryDir() {
        return getLayout().getRootDir();
    }

    @NotNull
    public File getRootDir() {
        return getRepositoryDir();
    }

    @NotNull
    public File getDir() {
        return getRepositoryDir();
    }

    @NotNull
    public BaseTranslator getTranslator() {
        return getLayout();
    }

    /** The platform the repository runs on. */
    @NotNull
    public PlatformEnvironment getContext() {
        return getEnvironment();
    }

    @NotNull
    public PlatformEnvironment getRepositoryInfo() {
        return getEnvironment();
    }

    /**
     * Yields the repository identifier; createTrialLicense and loadSettingsFully use its result as
     * the repository id.
     */
    public abstract RepositoryUuid createConfig() throws TranslatorException;

    public abstract AbstractRepositoryOptions getBackend();

    /** The configure backend of this repository. */
    public AbstractRepositoryOptions createOptions() {
        return getBackend();
    }

    public abstract BaseCommand getHookDirectory();

    public abstract BaseCommand getLayoutDirectory();

    /**
     * A missing path, a plain file or an empty directory all count as not initialized; any single
     * entry in the root directory is enough to count as initialized.
     */
    public boolean isInitialized() {
        File root = getRepositoryDir();
        if (!root.isDirectory() || FileUtils.listFiles(root).length == 0) {
            return false;
        }
        return true;
    }

    @Nullable
    public ProductVersion getVersion() {
        // May return null, as the annotation allows, when no version can be read from the layout's
        // lib directory.
        return ProductVersion.readFromDirectory(getLayout().getLibDir());
    }

    public void setCredentials(@Nullable SvnAuthenticationManagerFactory credentials) {
        this.credentials = credentials;
    }

    @Nullable
    public SvnAuthenticationManagerFactory getCredentials() {
        return credentials;
    }

    public void setEnabled(boolean ready) {
        this.ready = ready;
    }

    public boolean isEnabled() {
        return ready;
    }

    /**
     * Checks whether this build may run under the installed key. It returns early when no key URL
     * is set, when the key is an external license, when the build is EAP or the key is a trial,
     * when the key has no upgrade limit date, or when the build date cannot be resolved; otherwise
     * it throws if the build was published after the limit day.
     */
    public void checkRegistration(@NotNull RegistrationSettings settings) throws TranslatorException {
        String url = settings.getUrl();

        if (url == null) {
            //no key installed yet
            return;
        }

        boolean eap = ProductVersion.getInstance().isEap();
        // The trial flag comes from settings.isEnabled(url) for the current key URL.
        boolean trial = settings.isEnabled(url);

        if (settings.isStashServer(url)) {
            AppLogger.getLogger().info("Skip build check; external license: Atlassian Stash");
            return;
        }

        if (eap || trial) {
            AppLogger.getLogger().info("Skip build check; EAP: %s; trial: %s", eap, trial);
            //EAP & trial builds don't need additional check
            return;
        }

        // This date is used as the last day on which published builds are still covered by the
        // key.
        Date registeredUntil = settings.getFirstSeen(url);

        if (registeredUntil == null) {
            //no limitation on upgrades published within existing key
            AppLogger.getLogger().info("Skip build check; no 'upgrade until' limitation", eap, trial);
            return;
        }

        Date publishedOn = License.resolveBuildDate(ProductVersion.getInstance(), settings);

        if (publishedOn == null) {
            return;
        }

        // The limit is truncated to midnight, so a build published at 10:00 on the limit day
        // already counts as later than the limit and fails; only a build stamped at exactly
        // midnight of that day passes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(registeredUntil);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        registeredUntil = calendar.getTime();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        AppLogger.getLogger().info("Build check; build published: %s; free upgrades until: %s", format.format(publishedOn), format.format(registeredUntil));

        // A build date equal to the truncated limit is accepted, as is any earlier one.
        if (publishedOn.before(registeredUntil) || publishedOn.equals(registeredUntil)) {
            //upgraded binaries were published within key limitations
            return;
        }

        // The format arguments are, in order, the readable product name, the host, the version and
        // the limit date written out as month, day and year.
        throw TranslatorError.create(
                "Registration key found in repository is not valid for %1$s version %3$s; %1$s binaries were not upgraded.\n" +
                        "Existing registration key only allows to use %1$s versions published till %4$s.\n" +
                        "Please obtain new registration key at http://%2$s and register this repository to use SubGit version %3$s.",
                ProductVersion.getInstance().getReadableName(), ProductVersion.getInstance().getHost(), ProductVersion.getInstance().getVersion(), new SimpleDateFormat("MMMM dd, yyyy").format(registeredUntil));
    }

    /**
     * Copies binaries into the layout's lib directory, but only when the launch configuration
     * points its executable at that same directory. The matcher for the running environment does
     * the copy; the matcher read from the lib directory, if there is one, only supplies the
     * version that was there before.
     */
    public boolean upgradeBinaries(@NotNull InstallListener listener) {
        // isNotConfigured must run first, because isHomeCurrent calls getAbsolutePath on the
        // resolved executable, which is null for an unconfigured repository; the || short-circuit
        // keeps that call from happening.
        if (isNotConfigured() || !isHomeCurrent()) {
            return false;
        }
        File binDir = getLayout().getLibDir();
        IgnoreMatcher oldMatcher = IgnoreMatcher.forEnvironment(environment);
        if (oldMatcher == null) {
            return false;
        }
        IgnoreMatcher newMatcher = IgnoreMatcher.forFile(binDir);
        boolean hasNew = newMatcher != null;

        ProductVersion oldVersion = oldMatcher.getVersion();
        ProductVersion newVersion = newMatcher == null ? null : newMatcher.getVersion();

        boolean installed = oldMatcher.installBinaries(binDir);
        if (installed) {
            // binariesUpgraded is reported only when the lib directory had a matcher whose version
            // compares lower than the environment's version; a missing or unreadable version
            // there, or an equal or higher one, is reported as a plain install.
            if (newVersion == null || newVersion.compareVersions(oldVersion) >= 0 || !hasNew) {
                listener.binariesInstalled(oldVersion);
            } else {
                listener.binariesUpgraded(newVersion, oldVersion);
            }
        }
        return installed;
    }

    /**
     * True when the executable path resolved from the launch configuration equals the layout's lib
     * directory, compared as absolute path strings.
     */
    private boolean isHomeCurrent() {
        LaunchConfiguration info = loadRepositoryInfo();
        File actual = info.getLocation().resolveExecutable(getRepositoryDir());
        File expected = getLayout().getLibDir();
        String actualPath = actual.getAbsolutePath();
        return expected.getAbsolutePath().equals(actualPath);
    }

    private boolean isNotConfigured() {
        LaunchConfiguration info = loadRepositoryInfo();
        File actual = info.getLocation().resolveExecutable(getRepositoryDir());
        if (actual == null) {
            //repository is not configured
            return true;
        }
        return false;
    }

    /**
     * Converts both paths to '/' separators before the comparison, so that Windows paths match
     * too; it then asks PathUtil whether the file lies under the repository root.
     */
    private boolean matchesRootPath(File installDir) {
        String actual = installDir.getAbsolutePath();
        String expected = getRepositoryDir().getAbsolutePath();
        actual = actual.replace(File.separatorChar, '/');
        expected = expected.replace(File.separatorChar, '/');
        return PathUtil.isUnder(actual, expected, true);
    }

    /**
     * Passes no old matcher, so writeScript overwrites both sample scripts unconditionally with
     * the bundled content.
     */
    public void installScripts() {
        Messages messages = Messages.getInstance();
        installScript("/org/tmatesoft/translator/repository/scripts/samples/authors", null, messages);
        installScript("/org/tmatesoft/translator/repository/scripts/samples/credentialHelper", null, messages);
    }

    /**
     * Same scripts as installScripts, but the content shipped with the installed binaries is
     * passed along, so a script the user has edited is kept.
     */
    public void upgradeScripts() {
        if (isNotConfigured() || !isHomeCurrent()) {
            return;
        }
        IgnoreMatcher oldMatcher = IgnoreMatcher.forFile(getLayout().getLibDir());
        if (oldMatcher == null) {
            return;
        }

        Messages newMessages = Messages.getInstance();

        installScript("/org/tmatesoft/translator/repository/scripts/samples/authors", oldMatcher, newMessages);
        installScript("/org/tmatesoft/translator/repository/scripts/samples/credentialHelper", oldMatcher, newMessages);
    }

    /**
     * The same platform-specific resource path is used for the target file name, the new bundled
     * content and the old shipped content.
     */
    private void installScript(String localPath, IgnoreMatcher oldMatcher, Messages newMessages) {
        File shFile = getScriptFile(platformScriptPath(localPath));

        byte[] newContent = newMessages != null ? newMessages.readResource(platformScriptPath(localPath)) : null;
        byte[] oldContent = oldMatcher != null ? oldMatcher.getScriptContent(platformScriptPath(localPath)) : null;

        writeScript(shFile, oldContent, newContent);
    }

    /**
     * On Windows a win32 directory is inserted before the last segment, so ".../samples/authors"
     * becomes ".../samples/win32/authors"; on other platforms the path is returned as is.
     */
    private String platformScriptPath(String localPath) {
        if (SVNFileUtil.isWindows) {
            return SVNPathUtil.removeTail(localPath) + "/win32/" + SVNPathUtil.tail(localPath);
        }
        return localPath;
    }

    /**
     * Decides whether a script may be overwritten. With no old content it always writes. With old
     * content it reads the current file; a read failure counts as no file and allows the write. It
     * also writes when the file still equals the old shipped content, but leaves a file that
     * differs from it.
     */
    private void writeScript(File shFile, byte[] oldContent, byte[] newContent) {
        boolean modified = false;

        byte[] existingContent;
        try {
            existingContent = oldContent != null ? FileUtils.readBytes(shFile) : null;
        } catch (CoreException e) {
            existingContent = null;
        }

        if (existingContent == null || oldContent == null || Arrays.equals(oldContent, existingContent)) {
            //safe to write
            //validate existing content before overwriting it with new content
            modified = true;
        }

        // A null new content means the resource was not found; the file is then left alone, yet it
        // is still marked executable below.
        if (modified && newContent != null) {
            try {
                FileUtils.writeBytes(shFile, newContent);
            } catch (CoreException te) {
                AppLogger.getLogger().info(te);
            }
        }
        //always mark as executable
        SVNFileUtil.setExecutable(shFile, true);
    }

    /**
     * Builds the target from the last path segment plus ".bat" on Windows or ".sh" elsewhere,
     * inside the layout's script directory; "authors" becomes authors.sh on a Unix system.
     */
    private File getScriptFile(String platformLocalApth) {
        String ext;
        if (SVNFileUtil.isWindows) {
            ext = ".bat";
        } else {
            ext = ".sh";
        }
        File shFile = new File(getLayout().getScriptDirectory(), SVNPathUtil.tail(platformLocalApth) + ext);
        return shFile;
    }

    /**
     * Rewrites three kinds of auth-related files with AuthFileWriter, using the old and new
     * message bundles: each authors path, each location's passwd file, and the config file. It
     * does nothing unless the repository is configured with its home in the layout's lib directory
     * and the installed binaries provide messages.
     */
    public void writeAuthFiles() {
        if (isNotConfigured() || !isHomeCurrent()) {
            return;
        }
        IgnoreMatcher oldMatcher = IgnoreMatcher.forFile(getLayout().getLibDir());
        if (oldMatcher == null) {
            return;
        }

        Messages oldBundle = oldMatcher.getMessages();
        if (oldBundle == null) {
            return;
        }
        Messages newMessages = Messages.getInstance();

        SettingsAccessor storage = loadStorage();
        List<ProcessCommand> paths = storage.getPaths();

        // The storage description is passed on as the authors file to the writers of authors files
        // only.
        String oldAuthorsFile = storage.getDescription();

        for (ProcessCommand path : paths) {
            File installDir = path.getPath();
            // A path is rewritten only when it is an existing regular file lying under the
            // repository root and isPathValid() reports false.
            if (installDir.isFile() && !path.isPathValid() && matchesRootPath(installDir)) {
                AuthFileWriter fileWriter = new AuthFileWriter(installDir, "authors", oldBundle, newMessages, oldAuthorsFile);
                fileWriter.write();
            }
        }

        List<String> locations = storage.getLocations();

        for (String location : locations) {
            // A location with no passwd file returns null and is skipped.
            File installDir = storage.createDescriptor(location).getPasswdFile();
            if (installDir == null) {
                continue;
            }
            if (installDir.isFile() && matchesRootPath(installDir)) {
                AuthFileWriter fileWriter = new AuthFileWriter(installDir, "passwd", oldBundle, newMessages, null);
                fileWriter.write();
            }
        }

        // The config file is always passed to the writer, with no existence or location check.
        File installDir = getLayout().getConfigFile();
        AuthFileWriter fileWriter = new AuthFileWriter(installDir, "config", oldBundle, newMessages, null);
        fileWriter.write();
    }

    /**
     * Order matters: prepareInstall runs first, then the hooks directory and layout file are
     * deleted through fileOperation, then an existing settings file is renamed to a backup, and
     * only then is the config copied into a new settings file. The delete action registered last
     * is aimed at that new settings file.
     */
    public void install(FileOperation fileOperation, @NotNull Toggle globalBool) throws TranslatorException {
        prepareInstall(globalBool);

        File oldConfigFile = getLayout().getSettingsFile();

        fileOperation.deleteFile(getLayout().getHooksDirectory());
        fileOperation.deleteFile(getLayout().getLayoutFile());

        if (oldConfigFile.exists()) {
            backupFile(fileOperation);
        }

        copyFiles(getLayout().getConfigFile(), getLayout().getSettingsFile());
        fileOperation.register(new DeleteFileAction(getLayout().getSettingsFile()));
    }

    private void copyFiles(@NotNull File sourceDir, @NotNull File destDir) {
        // The settings are built from the source file relative to the layout root, prepared, then
        // written to the destination.
        GitSettings settings = GitSettings.create(sourceDir, getLayout().getRootDir());
        settings.prepare();
        settings.copyTo(destDir);
    }

    protected abstract void prepareInstall(Toggle globalBool) throws TranslatorException;

    /**
     * Renames the settings file to a ".backup" sibling, removing any earlier backup first so the
     * rename has a free target. It registers a RenameAction that moves the backup back onto the
     * original name; SVN errors are rethrown wrapped.
     */
    @SneakyThrows
    private void backupFile(FileOperation fileOperation) {
        File oldFile = getLayout().getSettingsFile();
        File backupFile = new File(oldFile.getParentFile(), oldFile.getName() + ".backup");
        try {
            if (backupFile.exists()) {
                SVNFileUtil.deleteFile(backupFile);
            }
            SVNFileUtil.rename(oldFile, backupFile);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
        fileOperation.register(new RenameAction(backupFile, oldFile));
    }

    @NotNull
    public LogQuery newUpdater() {
        return new LogQuery(this);
    }

    /**
     * Writes the sync timestamp into every configured Git location; the date is first raised to
     * the stored sync limit, if there is one.
     */
    public void updateSince(@NotNull Date date, @NotNull CommitAuthorCollector authors) {
        date = clampToLimit(date);

        LaunchConfiguration info = loadRepositoryInfo();
        List<GitLocation> configs = listBranches(info);
        for (GitLocation config : configs) {
            config.writeSyncTimestamp(date, authors);
        }
    }

    /**
     * Unlike updateSince, the date is written into every location without being clamped to the
     * sync limit.
     */
    public void processUntil(@NotNull Date date, @NotNull CommitAuthorCollector authors) {
        LaunchConfiguration info = loadRepositoryInfo();
        List<GitLocation> configs = listBranches(info);
        for (GitLocation config : configs) {
            config.writeSyncDate(date, authors);
        }
    }

    /**
     * Runs a LogQuery from HEAD down to the revision at the given date, clamped to the sync limit,
     * and reports the authors to the collector.
     */
    public void checkoutAtDate(@NotNull Date date, @NotNull CommitAuthorCollector authors) {
        date = clampToLimit(date);
        LogQuery updater = newUpdater();
        updater.setTranslation(loadRepositoryInfo());
        updater.setFromRevision(SVNRevision.HEAD);
        updater.setToRevision(SVNRevision.create(date));
        updater.run(authors);
    }

    /**
     * Returns the later of the date and the stored sync limit; with no limit the date comes back
     * unchanged. A date one day before the limit returns the limit itself.
     */
    @NotNull
    private Date clampToLimit(@NotNull Date date) {
        Date limit = loadSettings().getSyncDate();
        if (limit != null) {
            if (date.before(limit)) {
                return limit;
            }
        }
        return date;
    }

    /**
     * Opens an SVN repository at the URL resolved for this configuration and applies the spool
     * location. It installs the authentication manager and tunnel provider from the explicit
     * factory, or from one built from the first configured location and the current mode.
     */
    @NotNull
    public SVNRepository createRepository(@NotNull LaunchConfiguration info) {
        SVNRepository repository = SVNRepositoryFactory.create(SpoolLocations.resolveWithFile(info, getRepositoryDir()).getUrl());

        SpoolLocations.applySpoolLocation(repository, this, info);

        SvnAuthenticationManagerFactory factory = getCredentials();
        if (factory == null) {
            LocationOptions configOptions = null;
            // Only the first location in iteration order supplies options; with no locations the
            // factory is built with null options.
            if (!info.getReferences().isEmpty()) {
                configOptions = (LocationOptions) info.getReferences().iterator().next();
            }
            factory = SvnAuthenticationManagerFactory.fromRepositoryOptions(getRepositoryDir(), info, configOptions, getUpgradeMode());
        }

        // The derived factory may still be null, and the repository is then returned without
        // authentication settings.
        if (factory != null) {
            factory.setCurrentUserToDefault();
            ISVNAuthenticationManager manager = factory.getAuthenticationManager();
            ISVNTunnelProvider tunnelProvider = factory.getTunnelProvider();
            repository.setAuthenticationManager(manager);
            repository.setTunnelProvider(tunnelProvider);
        }

        // DAV connections get a spool directory only when the configuration is flagged for
        // restart.
        if (repository instanceof DAVRepository && info.isRestart()) {
            File spoolDirectory = SpoolLocations.spoolDirectory(this, info);
            ((DAVRepository) repository).setSpoolLocation(spoolDirectory);
        }

        return repository;
    }

    @NotNull
    public abstract RepositoryLocation getReader();

    @NotNull
    public License createChecker() {
        return new License(this);
    }

    public RegistrationInstaller createProcessor() {
        return new RegistrationInstaller(this);
    }

    public UnregisterTask createMerger() {
        return new UnregisterTask(this);
    }

    /**
     * Builds one GitLocation per configured location, in the set's iteration order, and returns an
     * unmodifiable list.
     */
    @NotNull
    public List<GitLocation> listBranches(LaunchConfiguration info) {
        List<GitLocation> gitConfigurations = new ArrayList<GitLocation>(info.getReferences().size());
        Set<LocationOptions> configs = info.getReferences();
        for (LocationOptions config : configs) {
            gitConfigurations.add(new GitLocation(this, info, config));
        }
        return Collections.unmodifiableList(gitConfigurations);
    }

    /**
     * Returns null when the configuration has no locations; otherwise the first location in
     * listBranches order.
     */
    @Nullable
    public GitLocation firstBranch(LaunchConfiguration info) {
        List<GitLocation> lst = listBranches(info);
        if (lst.isEmpty()) {
            return null;
        }
        return lst.get(0);
    }

    /**
     * Loads the registration settings for this environment and layout and calls clear() on them
     * before returning.
     */
    public RegistrationSettings loadSettings() {
        RegistrationSettings repositoryRoot = RegistrationSettings.fromRepository(getEnvironment(), getLayout());
        repositoryRoot.clear();
        return repositoryRoot;
    }

    /**
     * Fills in the repository id if it is missing, using createConfig; a failure there is only
     * logged, so the id may stay null. A key URL with no matching remote is dropped. When no key
     * is left, remotes are gathered from all registries and the latest key is chosen, and delete()
     * is called whenever a key is set at the end.
     */
    public RegistrationSettings loadSettingsFully() throws TranslatorException {
        RegistrationSettings settings = loadSettings();
        RepositoryUuid uuid = settings.getRevision();
        if (uuid == null) {
            try {
                uuid = createConfig();
            } catch (Throwable e) {
                AppLogger.getLogger().info(e);
            }
            settings.setRevision(uuid);
        }
        String key = settings.getUrl();
        if (key != null && !settings.hasRemote(key)) {
            settings.setUrl((String) null);
        }
        if (settings.getUrl() == null) {
            collectLayouts(settings);
            settings.setUrl(settings.getLatestKey());
        }
        if (settings.getUrl() != null) {
            settings.delete();
        }
        return settings;
    }

    /**
     * Gathers registry roots in priority order: the system location, the optional user location,
     * then this repository's references from last to first, skipping duplicates. For every root
     * and every known revision it copies each remote not yet present, so a remote found in an
     * earlier root wins over the same remote in a later one.
     */
    private void collectLayouts(RegistrationSettings settings) throws TranslatorException {
        List<RegistryUrl> thisRepo = settings.getReferences();

        Set<RegistryUrl> allRoots = new LinkedHashSet<RegistryUrl>();
        allRoots.add(getEnvironment().getSystemLocation());
        RegistryUrl user = getEnvironment().getUserLocation();
        if (user != null) {
            allRoots.add(user);
        }
        for (int i = thisRepo.size() - 1; i >= 0; i--) {
            RegistryUrl url = thisRepo.get(i);
            if (!allRoots.contains(url)) {
                allRoots.add(url);
            }
        }
        for (RegistryUrl layout : allRoots) {
            LicenseStore licensesLayout = getEnvironment().createRepositoryRoot(layout);
            List<RepositoryUuid> allRevisions = settings.getRevisions();
            for (RepositoryUuid uid : allRevisions) {
                RegistrationSettings thatRepoSettings = licensesLayout.openRepository(uid);
                thatRepoSettings.clear();
                List<String> remotes = thatRepoSettings.getReferenceList();
                for (String remote : remotes) {
                    if (!settings.hasRemote(remote)) {
                        settings.copyRemote(thatRepoSettings, remote);
                    }
                }
            }
        }
    }

    /**
     * The lock on the layout's lock file is already acquired when the record is returned.
     */
    public LicenseCheckRecord createLock() {
        LicenseCheckRecord lock = new LicenseCheckRecord(getLayout().getLockFile());
        lock.acquire();
        return lock;
    }

    public RepositoryFormat getStore() {
        return RepositoryFormat.read(getLayout().getFormatFile());
    }

    public void clearStore() {
        // Writes the current format version into the format file, replacing the format that was
        // read before.
        RepositoryFormat.CURRENT.write(getLayout().getFormatFile());
    }

    /**
     * Checks for the layout's config file; hasFileTwo and hasFileThree check the settings file and
     * the state file.
     */
    public boolean hasFileOne() {
        return getLayout().getConfigFile().isFile();
    }

    public boolean hasFileTwo() {
        return getLayout().getSettingsFile().isFile();
    }

    public boolean hasFileThree() {
        return getLayout().getStateFile().isFile();
    }

    /**
     * Returns the layout's settings accessor after clearStore() has been called on it.
     */
    public SettingsAccessor loadStorage() {
        SettingsAccessor file = getLayout().getSettings();
        file.clearStore();
        return file;
    }

    @NotNull
    public LaunchConfiguration loadRepositoryInfo() {
        return ConfigLoader.load(getLayout());
    }

    @NotNull
    public JvmConfig createRepositoryKit() {
        return JvmConfig.fromArea(getLayout());
    }

    /**
     * A null operation falls back to FileOperation.NO_OP; the runtime directory and its "jna"
     * child are passed for deletion before the directory is marked executable.
     */
    public void installNativeLibs(FileOperation fileOperation) {
        if (fileOperation == null) {
            fileOperation = FileOperation.NO_OP;
        }
        File jnaDest = getLayout().getRuntimeDirectory();
        fileOperation.deleteFile(jnaDest);
        fileOperation.deleteFile(new File(jnaDest, "jna"));
        getEnvironment().setExecutable(true, jnaDest);
    }

    /**
     * Builds trial registration data whose owner is the current OS user name and whose repository
     * id is createConfig()'s text form; build failures are rethrown wrapped.
     */
    public RegistrationData createTrialLicense() throws TranslatorException {
        RegistrationData data = new RegistrationData();
        data.setTrial(true);
        data.setOwner(System.getProperty("user.name"));
        data.setEdition("TRIAL");
        data.setRepositoryId(createConfig().toString());
        try {
            return data.build();
        } catch (RegistrationException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Opens a session only to read the HEAD revision number; the finally block closes it whether
     * the call succeeds or throws.
     */
    @SneakyThrows
    public long getLatestRevision(@NotNull LaunchConfiguration source) {
        SVNRepository repository = null;
        try {
            repository = createRepository(source);
            return repository.getLatestRevision();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /**
     * Takes the repository lock before contacting the daemon and always releases it afterwards; a
     * null lock becomes an error naming the repository directory.
     */
    public void shutdown(boolean sendResponse, long wait, RevisionListener listener, CancellationCheck cancellationCheck) throws TranslatorException {
        JvmConfig info = loadRepositoryKit();
        RepositoryLock lock = acquireLock(info, listener, cancellationCheck);
        if (lock == null) {
            throw TranslatorError.create("Failed to obtain exclusive lock on '%s'.", getRepositoryDir());
        }
        try {
            DaemonClient client = new DaemonClient(info, getLayout().getRootDir(), getEnvironment(), cancellationCheck, "shutdown command");
            client.shutdown(sendResponse, wait, listener);
        } finally {
            lock.release();
        }
    }

    /**
     * Prefers the settings file, then falls back to the config file. With neither present it
     * reports a missing repository directory differently from a repository that has no
     * configuration files.
     */
    public LaunchConfiguration loadRepositoryEntry() throws TranslatorException {
        LaunchConfiguration result;
        if (hasFileTwo()) {
            result = loadRepositoryInfo();
        } else if (hasFileOne()) {
            SettingsAccessor file = loadStorage();
            result = ConfigLoader.load(file);
        } else {
            if (!getRepositoryDir().exists()) {
                throw TranslatorError.create("Repository at %s doesn't exist.", ConsoleReporter.quoteIfNeeded(getRepositoryDir().getPath()));
            }
            throw TranslatorError.create("Cannot find %s configuration files.", ProductVersion.getInstance().getReadableName());
        }
        return result;
    }

    /**
     * Same lookup order and errors as loadRepositoryEntry, but it produces the JVM configuration
     * instead.
     */
    public JvmConfig loadRepositoryKit() throws TranslatorException {
        JvmConfig result;
        if (hasFileTwo()) {
            result = createRepositoryKit();
        } else if (hasFileOne()) {
            SettingsAccessor file = loadStorage();
            result = JvmConfig.fromSettings(file.getStore());
        } else {
            if (!getRepositoryDir().exists()) {
                throw TranslatorError.create("Repository at %s doesn't exist.", ConsoleReporter.quoteIfNeeded(getRepositoryDir().getPath()));
            }
            throw TranslatorError.create("Cannot find %s configuration files.", ProductVersion.getInstance().getReadableName());
        }
        return result;
    }

    /**
     * May return null when no lock is obtained. A process timeout is ignored; a lock timeout
     * reports error code -1 and then onStop to the listener, if there is one.
     */
    @Nullable
    public RepositoryLock acquireLock(final JvmConfig kit, @Nullable final RevisionListener listener, @NotNull CancellationCheck cancellationCheck) throws TranslatorException {
        return RepositoryLock.openWithKit(this, false, kit, cancellationCheck, new LockTimeoutHandler() {
            public void onProcessTimeout(@NotNull File launcher, @NotNull DaemonInfo daemonFile, @NotNull PidFile pidFile, @NotNull PlatformEnvironment environment) {
            }

            public void onLockTimeout(@NotNull File lockFile, @NotNull PlatformEnvironment environment) {
                if (listener != null) {
                    TranslatorException te = TranslatorException.create("Failed to obtain lock on '%s' file.", kit.getHome());
                    listener.reportError(-1, te);
                    listener.onStop();
                }
            }
        });
    }

    public abstract void uninstall(boolean purge, LicenseListener licenseListener, RevisionListener revisionListener,
            @Nullable CancellationCheck cancellationCheck) throws TranslatorException;

    /**
     * Despite its name, this removes the hooks of every configured location, without any SVN data
     * cleanup, and deletes the layout file; a missing configuration throws a CommandException.
     */
    public void verifyLayout() throws CommandException {
        SettingsAccessor configFile = getLayout().getSettings();
        LaunchConfiguration info = ConfigLoader.load(configFile);

        if (info == null) {
            throw CommandException.create("'%s' is not a SubGit configured repository.", getRepositoryDir());
        }

        writeBranchLayout(info, EnumSet.noneOf(CleanupOption.class), LicenseListener.EMPTY);

        deleteLogFile();
    }

    /**
     * Deletes the format, platform, data, home, pid lock, settings and config files plus the hooks
     * directory, and reports whether any of them was removed. The |= operator, unlike ||, lets
     * every deletion run even after an earlier one has succeeded.
     */
    protected boolean mergeChangeFlags(LaunchConfiguration info) {
        boolean modified = false;
        // Deletion failures here are only logged by the helper methods, so they never stop the
        // sequence.
        modified |= deleteFileSafely(getLayout().getFormatFile());
        modified |= deleteFileSafely(getLayout().getPlatformFile(getEnvironment().getOsType()));
        if (info != null) {
            modified |= deleteFileSafely(info.getDataDirectory());
            modified |= deleteFileSafely(info.getLocation().getHome());
            modified |= deleteFileSafely(PidFile.lockFileFor(info.getLocation().getHome()));
        }
        modified |= deleteFileSafely(getLayout().getSettingsFile());
        modified |= deleteFileSafely(getLayout().getConfigFile());
        modified |= deleteRecursively(getLayout().getHooksDirectory());
        return modified;
    }

    /**
     * Each deletion is stored in its own variable before the OR, so all three files are removed;
     * "return a() || b() || c()" would stop at the first success.
     */
    protected boolean hasChanges() {
        boolean hookDeleted = deleteHookFile();
        boolean configDeleted = deleteConfigFile();
        boolean logDeleted = deleteLogFile();
        return hookDeleted || configDeleted || logDeleted;
    }

    /**
     * With null info only warnMissingConfiguration is called. Otherwise the calls are one
     * recordRemoved or recordAlreadyRemoved per branch, then reportRemovedHooks. SVN data is
     * deleted only when cleanup options are given.
     */
    protected void writeBranchLayout(LaunchConfiguration info, EnumSet<CleanupOption> cleanupOptions, LicenseListener l) {
        if (info == null) {
            l.warnMissingConfiguration();
            return;
        }
        List<GitLocation> configs = listBranches(info);
        for (GitLocation branch : configs) {
            boolean modified = false;
            modified |= branch.removeHooks();
            if (!cleanupOptions.isEmpty()) {
                modified |= branch.deleteSvnData(cleanupOptions);
            }
            if (modified) {
                l.recordRemoved(branch.getGitDir());
            } else {
                l.recordAlreadyRemoved(branch.getGitDir());
            }
        }
        l.reportRemovedHooks();
    }

    /**
     * Returns true only when an existing file was deleted; a null file, a missing file or a failed
     * delete returns false, and a failure is logged, never thrown.
     */
    protected boolean deleteFileSafely(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            try {
                FileUtils.deleteFile(file);
                return true;
            } catch (CoreException te) {
                AppLogger.getLogger().info(te);
            }
        }
        return false;
    }

    /**
     * Like deleteFileSafely, but it removes a whole tree and logs any exception type.
     */
    protected boolean deleteRecursively(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            try {
                FileUtils.deleteTree(file);
                return true;
            } catch (Exception te) {
                AppLogger.getLogger().info(te);
            }
        }
        return false;
    }

    @SneakyThrows
    protected boolean deleteConfigFile() {
        File file = getLayout().getSettingsFile();
        if (file.exists()) {
            try {
                FileUtils.deleteFile(file);
            } catch (CoreException e) {
                throw TranslatorError.create(e, "Failed to delete file '%s'", file);
            }
            return true;
        }
        return false;
    }

    @SneakyThrows
    protected boolean deleteHookFile() {
        File stateFile = getLayout().getStateFile();
        if (stateFile.exists()) {
            try {
                FileUtils.deleteFile(stateFile);
            } catch (CoreException e) {
                throw TranslatorError.create(e, "Failed to delete file '%s'", stateFile);
            }
            return true;
        }
        return false;
    }

    /**
     * Deletes the layout file as a tree; errors from deleteTree propagate to the caller unwrapped.
     */
    @SneakyThrows
    protected boolean deleteLogFile() {
        File logFile = getLayout().getLayoutFile();
        if (logFile.exists()) {
            FileUtils.deleteTree(logFile);
            return true;
        }
        return false;
    }

    /**
     * Returns the raw, unmodifiable list of GitLocation objects built from freshly loaded
     * configuration.
     */
    @NotNull
    public List listAll() {
        LaunchConfiguration info = loadRepositoryInfo();
        return listBranches(info);
    }

    @NotNull
    public AuthenticationOptions getUpgradeMode() {
        return mode;
    }

    public void setMode(@NotNull AuthenticationOptions mode) {
        this.mode = mode;
    }

    /**
     * Decodes the file bytes with the platform default charset; read errors are rethrown wrapped.
     */
    @SneakyThrows
    protected String readConfigText() {
        try {
            byte[] bytes = FileUtils.readBytes(getLayout().getTextFile());
            return new String(bytes);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Treats each mapping entry of the given location as a pair of intersecting bindings, element
     * 0 being the pattern and element 1 the existing binding. Pairs that also appear in the other
     * location, in either order, are ignored, and an error describing the first remaining pair is
     * thrown. With a null other, any entry raises the error.
     */
    @SneakyThrows
    public static void reportLayoutConflicts(@NotNull LaunchConfiguration info, @NotNull BaseTranslator layout, @NotNull LocationOptions config, @Nullable LocationOptions other) {
        EditorContext matcher = config.getLayout().buildMapping();

        EditorContext otherMatcher = other == null ? null : other.getLayout().buildMapping();
        List<RootInfo[]> bindings = matcher.getEntries();
        List<RootInfo[]> otherBindings = otherMatcher == null ? Collections.<RootInfo[]>emptyList() : otherMatcher.getEntries();
        List<RootInfo[]> conflicts = new ArrayList<RootInfo[]>(bindings);
        // exclude equal bindings from conflicts list
        removeMatches(conflicts, otherBindings);

        if (conflicts.size() > 0) {
            RootInfo[] conflict = conflicts.get(0);
            RootInfo pattern = conflict[0];
            RootInfo existent = conflict[1];

            CommandSpec option = layoutOptionFor(info, config, pattern);
            CommandSpec existentOption = layoutOptionFor(info, config, existent);

            StringBuilder errorBuilder = new StringBuilder();

            // conflicting patterns
            errorBuilder.append("The following layout options conflict (intersect) in configuration file '");
            errorBuilder.append(layout.getConfigPath());
            errorBuilder.append("':\n\t");

            // When both bindings map to a known option, each line shows "option = binding";
            // otherwise only the bindings are printed.
            if (option != null && existentOption != null) {
                errorBuilder.append(option).append(" = ").append(pattern);
                errorBuilder.append("\n\t").append(existentOption).append(" = ").append(existent);
            } else {
                errorBuilder.append(pattern).append("\n\t").append(existent);
            }
            errorBuilder.append(".\n");

            errorBuilder.append("Please specify non-conflicting options and try again.");
            throw TranslatorError.create(errorBuilder.toString());
        }

    }

    /**
     * Removes from the first list every pair that matches some pair of the second list, either
     * element-wise or in reverse order; [a, b] is removed by [a, b] or by [b, a].
     */
    private static void removeMatches(@NotNull List<RootInfo[]> withEquals, @NotNull List<RootInfo[]> fromGlobals) {
        Iterator<RootInfo[]> bindingsIterator = withEquals.iterator();
        while (bindingsIterator.hasNext()) {
            RootInfo[] binding = bindingsIterator.next();
            boolean remove = false;
            for (RootInfo[] match : fromGlobals) {
                if (Arrays.equals(binding, match)) {
                    remove = true;
                    break;
                }
                // additionally check if same binding, but reversed
                if (sameElementsReversed(binding, match)) {
                    remove = true;
                    break;
                }
            }
            if (remove) {
                bindingsIterator.remove();
            }
        }
    }

    /**
     * Compares element i of the first array with element length-1-i of the second; for ["x", "y"]
     * and ["y", "x"] it returns true, and arrays of different length never match.
     */
    private static boolean sameElementsReversed(@NotNull Object[] withEquals, @NotNull Object[] fromGlobals) {
        if (withEquals.length != fromGlobals.length) {
            return false;
        }

        for (int i = 0; i < withEquals.length; i++) {
            if (!withEquals[i].equals(fromGlobals[withEquals.length - 1 - i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a binding to the option that declared it, testing fetch, branches, shelves and tags in
     * that order, so the first match wins; null when none matches. A configuration with
     * credentials yields the configured variants, otherwise the variants named after the location
     * id.
     */
    @Nullable
    private static CommandSpec layoutOptionFor(@NotNull LaunchConfiguration info, @NotNull LocationOptions config, @NotNull RootInfo ref) {
        String name = config.getLocationId();
        boolean anonymous = info.getCredentials() != null;

        RepositoryLayout layout = config.getLayout();

        if (ref.equals(layout.getFetchBinding())) {
            return anonymous ? CommandSpec.FETCH_CONFIGURED : CommandSpec.FETCH.withName(name);
        } else if (layout.getBranchesBindings().contains(ref)) {
            return anonymous ? CommandSpec.BRANCHES_CONFIGURED : CommandSpec.BRANCHES.withName(name);
        } else if (layout.getShelvesBinding() != null && layout.getShelvesBinding().equals(ref)) {
            return anonymous ? CommandSpec.SHELVES_CONFIGURED : CommandSpec.SHELVES.withName(name);
        } else if (layout.getTagsBindings().contains(ref)) {
            return anonymous ? CommandSpec.TAGS_CONFIGURED : CommandSpec.TAGS.withName(name);
        }

        return null;
    }

}
