/*
 * Shared base for mirror tasks that act on a single repository. Each run resolves the repository's
 * directory, stage and host repository from the settings snapshot. It also offers helpers for the
 * configuration files, backups and the install step, which subclasses combine. Subclasses choose
 * the stages they accept through getApplicableStages. They must call runSecurely here before using
 * the getters, because the fields are only filled there. Import and pause flags are read and
 * written through settings created for the task's scope, and any change is reported to the
 * scheduler.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.bridge.core.lib.model.RepoLocation;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.EscalatedSecurityContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgBackup;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.setup.SubGitRepository;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;

public abstract class SgRepositoryTask extends SgMirrorTask {

    /**
     * Holds the paths saved by backupConfiguration, so a subclass can restore them on rollback or
     * delete them after success.
     */
    private final SgBackup backup;
    private final SgMirrorService mirrorService;

    /**
     * This field and the three below stay null until runSecurely has run, and each run replaces
     * them.
     */
    private SgMirrorStage stage;
    private File repositoryDirectory;
    private RepositoryLayout repositoryArea;
    private Repository repository;

    protected SgRepositoryTask(SgTaskScheduler taskScheduler, String taskName, SgMirrorScope scope, long waitFor, Object stateToken, SgMirrorService mirrorService, EscalatedSecurityContext taskSecurityContext) {
        super(taskScheduler, taskName, scope, waitFor, stateToken, taskSecurityContext);

        this.mirrorService = mirrorService;
        this.backup = new SgBackup();
    }

    protected SgMirrorService getMirrorService() {
        return mirrorService;
    }

    /**
     * Saves the visible and hidden user config files, the authors file and the run directory into
     * the backup. It must run before any of these is rewritten, so that a restore brings back the
     * earlier state.
     */
    protected void backupConfiguration() {
        getBackup().backup(getMirrorService().getUserVisibleConfigFile(getRepositoryArea()));
        getBackup().backup(getMirrorService().getUserHiddenConfigFile(getRepositoryArea()));
        getBackup().backup(getRepositoryArea().getAuthorsFile());
        getBackup().backup(getRepositoryArea().getRunDir());
    }

    /**
     * The stages in which the task may run; isApplicableFor checks the snapshot's STAGE value
     * against this set.
     */
    protected abstract EnumSet getApplicableStages();

    /**
     * Calls the parent first, then fills the per-run fields. The repository id comes from the
     * scope, and a missing repository or one with a null id stops the run with SgException.
     * Anything thrown, checked or not, leaves through sneakyThrow unchanged.
     */
    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        try {
            super.runSecurely(settings);

            repositoryDirectory = (File) settings.get(SgMirrorOption.REPOSITORY_PATH);
            stage = (SgMirrorStage) settings.get(SgMirrorOption.STAGE);
            repositoryArea = RepositoryLayout.forDirectory(repositoryDirectory);
            repository = getMirrorService().getRepositoryService().getById(getScope().getRepositoryId());

            if (repository == null || repository.getId() == null) {
                throw new SgException("repository not found, id: " + getScope().getRepositoryId());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean isApplicableFor(SgSettingsSnapshot settings) {
        // Both checks must pass, the parent's and the stage's membership in the subclass's set. A
        // parent rejection returns false without reading the stage.
        if (super.isApplicableFor(settings)) {
            SgMirrorStage stage = (SgMirrorStage) settings.get(SgMirrorOption.STAGE);
            return getApplicableStages().contains(stage);
        }

        return false;
    }

    protected SgBackup getBackup() {
        return backup;
    }

    protected Repository getRepository() {
        return repository;
    }

    protected File getRepositoryDirectory() {
        return repositoryDirectory;
    }

    protected BaseTranslator getRepositoryArea() {
        return repositoryArea;
    }

    protected SgMirrorStage getStage() {
        return stage;
    }

    /**
     * Changes only the paused flag; it passes the import flag as currently stored, so
     * setImportAndPaused leaves import alone.
     */
    protected void setPaused(boolean value) {
        SgSettings settings = getMirrorService().createSettings(getScope());
        Boolean mirrorImport = (Boolean) settings.get(SgMirrorOption.IMPORT);

        setImportAndPaused(mirrorImport, value);
    }

    /**
     * Writes only the flags that differ from the stored ones and notifies the scheduler once if at
     * least one changed. For example, with stored import=true and paused=false, a call with (true,
     * true) sets just PAUSED and calls dataChanged once, while a call with (true, false) writes
     * nothing.
     */
    protected void setImportAndPaused(boolean importFlag, boolean pausedFlag) {
        SgSettings settings = getMirrorService().createSettings(getScope());

        boolean currentImportFlag = (Boolean) settings.get(SgMirrorOption.IMPORT);
        boolean currentPausedFlag = (Boolean) settings.get(SgMirrorOption.PAUSED);

        if (importFlag != currentImportFlag) {
            settings.set(SgMirrorOption.IMPORT, importFlag);
        }

        if (pausedFlag != currentPausedFlag) {
            settings.set(SgMirrorOption.PAUSED, pausedFlag);
        }

        if (currentImportFlag != importFlag || currentPausedFlag != pausedFlag) {
            getScheduler().dataChanged(this);
        }
    }

    /**
     * Reads the stored flag through settings created for the scope, not from the run's snapshot.
     */
    protected boolean isPaused() {
        SgSettings settings = getMirrorService().createSettings(getScope());
        return (Boolean) settings.get(SgMirrorOption.PAUSED);
    }

    protected boolean isImport() {
        SgSettings settings = getMirrorService().createSettings(getScope());
        return (Boolean) settings.get(SgMirrorOption.IMPORT);
    }

    /**
     * Opens the repository of this layout for the service's platform and gives it an
     * authentication provider built from the settings. The SVN_HTTP_SPOOLING value is passed to
     * setEnabled.
     */
    protected SubGitRepository createProxyRepository(SgSettings settings) {
        PlatformEnvironment fsPlatform = getMirrorService().getPlatform();
        SubGitRepository repository = ((RepositoryLayout)getRepositoryArea()).openRepository(fsPlatform);
        repository.setCredentials(getMirrorService().getSubversionService().createAuthenticationProvider(settings));
        repository.setEnabled(((Boolean) settings.get(SgMirrorOption.SVN_HTTP_SPOOLING)).booleanValue());

        return repository;
    }

    /**
     * Runs the command from the repository's hook directory with hooks and sync turned off and
     * this task as its cancellation check. It then copies the user visible config over the active
     * one, replacing any earlier copy, and updates license info for the repository directory. The
     * copy comes after execute, so a failed command leaves the active config untouched. Any
     * failure is rethrown unchecked.
     */
    protected void install(SgSettings settings) {
        try {
            BaseCommand proxyRepository = createProxyRepository(settings).getHookDirectory();
            proxyRepository.setConfigured();
            proxyRepository.setCancellationCheck(this);
            proxyRepository.setInstallHooks(false);
            proxyRepository.setSyncEnabled(false);
            proxyRepository.execute();

            File userVisibleConfigFile = getMirrorService().getUserVisibleConfigFile(getRepositoryArea());
            File activeUserVisibleConfigFile = getMirrorService().getActiveUserVisibleConfigFile(getRepositoryArea());
            Files.copy(userVisibleConfigFile.toPath(), activeUserVisibleConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            getMirrorService().getLicenseManager().updateLicenseInfo(getRepositoryDirectory());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Moves each option of fromConfig into toConfig and removes it from fromConfig, except the
     * options listed in except, which stay where they are. A null except means every option is
     * moved.
     */
    protected void moveConfigOptions(org.tmatesoft.translator.config.GitSettings fromConfig, org.tmatesoft.translator.config.GitSettings toConfig, org.tmatesoft.translator.config.CommandSpec... except) {
        AppLogger.getLogger().info("extracting non-editable options from '%s' to '%s'", new Object[] { fromConfig.getFile(), toConfig.getFile() });
        Set editable = new HashSet(Arrays.asList(except != null ? except : new org.tmatesoft.translator.config.CommandSpec[0]));

        for (String sectionName : (Set<String>) (Set) fromConfig.getOptionNames()) {
            ConfigStore section = ConfigStore.of(sectionName);

            List fromKeys = fromConfig.getScopedValues(section);
            // A section with no scoped values is still visited once, reading its options with a
            // null key.
            if (fromKeys.isEmpty()) {
                fromKeys.add(null);
            }

            for (Iterator keyIterator = fromKeys.iterator(); keyIterator.hasNext(); ) {
                String fromKey = (String) keyIterator.next();

                Set<org.tmatesoft.translator.config.CommandSpec> options = (Set<org.tmatesoft.translator.config.CommandSpec>) (Set) fromConfig.getOptions(section, fromKey);
                for (org.tmatesoft.translator.config.CommandSpec option : options) {
                    AppLogger.getLogger().info("  extracting option : '%s'", new Object[] { option });
                    if (!editable.contains(option)) {
                        toConfig.setString(option, fromConfig.getString(option));
                        fromConfig.remove(option);
                        AppLogger.getLogger().info("    option moved to '%s'", new Object[] { toConfig.getFile() });
                    } else {
                        AppLogger.getLogger().info("    option '%s' is editable, remains", new Object[] { option });
                    }
                }
            }
        }
    }

    /**
     * Builds the absolute path of the lib/<version>-<build number> folder under the subgit folder
     * of the application data directory. The platform separator is replaced by '/', so on Windows
     * backslashes become forward slashes.
     */
    protected String getDaemonClasspath() {
        ProductVersion platform = ProductVersion.getInstance();
        String address = platform.getVersion() + "-" + platform.getBuildNumber();

        File dataDir = new File(getMirrorService().getApplicationPropertiesService().getDataDir(), "subgit");
        return new File(dataDir, "lib/" + address).getAbsolutePath().replace(File.separatorChar, '/');
    }

    /**
     * Order matters: the file is loaded before it is documented and saved back.
     */
    protected void documentConfig(org.tmatesoft.translator.config.GitSettings config) {
        config.load();
        config.document();
        config.save();
    }

    /**
     * A null value removes the option instead of storing it.
     */
    protected void setConfigOption(org.tmatesoft.translator.config.GitSettings config, org.tmatesoft.translator.config.CommandSpec option, String value) {
        if (value != null) {
            config.setString(option, value);
        } else {
            config.remove(option);
        }
    }

    /**
     * Removes every option found for section auth with key "default". The auth config directory and
     * user name are then set to fixed values.
     */
    protected void deleteAuthenticationOptions(org.tmatesoft.translator.config.GitSettings config) {
        Set<org.tmatesoft.translator.config.CommandSpec> authOptions = (Set<org.tmatesoft.translator.config.CommandSpec>) (Set) config.getOptions(ConfigStore.of("auth"), "default");
        for (org.tmatesoft.translator.config.CommandSpec option : authOptions) {
            config.remove(option);
        }
        config.setString(SgConfigOption.SVN_AUTH_CONFIG_DIRECTORY, "subgit");

        String user = "hercule";

        config.setString(SgConfigOption.SVN_AUTH_USER_NAME, user);
    }

    protected org.tmatesoft.translator.config.GitSettings createUserVisibleConfig() {
        return org.tmatesoft.translator.config.GitSettings.create(getMirrorService().getUserVisibleConfigFile(getRepositoryArea()), getRepositoryArea().getRootDir());
    }

    protected org.tmatesoft.translator.config.GitSettings createUserHiddenConfig() {
        return org.tmatesoft.translator.config.GitSettings.create(getMirrorService().getUserHiddenConfigFile(getRepositoryArea()), getRepositoryArea().getRootDir());
    }

    protected org.tmatesoft.translator.config.GitSettings createActiveConfig() {
        return org.tmatesoft.translator.config.GitSettings.create(getRepositoryArea().getRunConfigFile(), getRepositoryArea().getRootDir());
    }

    /**
     * Overwrites the visible config file and the authors file with the CONFIG and AUTHORS text
     * from settings, then updates the hidden config. The installed argument is true for the
     * INSTALLED and PAUSED stages, so in those stages the translation options keep their stored
     * values.
     */
    protected void updateUserConfiguration(SgSettings settings) {
        BaseTranslator repositoryArea = getRepositoryArea();
        String config = (String) settings.get(SgMirrorOption.CONFIG);
        getMirrorService().writeTextFileContents(getMirrorService().getUserVisibleConfigFile(repositoryArea), config);

        String authors = (String) settings.get(SgMirrorOption.AUTHORS);
        getMirrorService().writeTextFileContents(getRepositoryArea().getAuthorsFile(), authors);

        updateOptionsInHiddenConfig(settings, getStage() == SgMirrorStage.INSTALLED || getStage() == SgMirrorStage.PAUSED);
    }

    /**
     * Loads the hidden config first, so options not set here keep their stored values when it is
     * saved. SVN_URL is written in every stage.
     */
    protected void updateOptionsInHiddenConfig(SgSettings settings, boolean installed) {
        org.tmatesoft.translator.config.GitSettings svnConfig = createUserHiddenConfig();
        svnConfig.load();

        svnConfig.setLocation(SgConfigOption.SVN_URL, (RepoLocation) settings.get(SgMirrorOption.SVN_URL));

        // translation options can only be changed before the mirror is installed
        if (!installed) {
            svnConfig.setLong(SgConfigOption.SVN_MINIMAL_REVISION, ((Long) settings.get(SgMirrorOption.SVN_MINIMAL_REVISION)).longValue());
            svnConfig.setBoolean(SgConfigOption.TRANSLATE_EOLS, ((Boolean) settings.get(SgMirrorOption.TRANSLATE_EOLS)).booleanValue());
            svnConfig.setBoolean(SgConfigOption.TRANSLATE_IGNORES, ((Boolean) settings.get(SgMirrorOption.TRANSLATE_IGNORES)).booleanValue());
        }

        svnConfig.save();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
