/*
 * Converts a repository's old SubGit configuration into the current layout, and runs only in the
 * LEGACY stage. runSecurely drives the work. It chooses a source config: the active run config if
 * one is readable, otherwise the user config moved to a temp file. It backs up every file it
 * touches, tests the stored SVN credentials, and splits the remaining options between a hidden
 * config, a visible config and the settings editor. It then writes a default authors file and,
 * when a run config existed, installs the new settings. A repository whose status message reports
 * a finished import is instead backed up and emptied. rollbackSecurely restores the shared backup,
 * and postRunSecurely unpauses the task and schedules a sync after success.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import org.tmatesoft.translator.util.FileUtils;
import com.bridge.core.lib.model.RepoLocation;
import com.atlassian.stash.user.EscalatedSecurityContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.SgAuthorsMappingOptions;
import org.tmatesoft.subgit.stash.mirror.SgCredentials;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.svn.SgConnectionTest;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.PasswordEncoder;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.Messages;

/**
 * Task whose steps share one backup object: runSecurely adds every file it changes, deletes the
 * backup only after the last step succeeds, and rollbackSecurely restores from it otherwise.
 */
public class SgUpgradeTask extends SgRepositoryTask {

    /**
     * Passes all arguments to the base repository task unchanged.
     */
    protected SgUpgradeTask(SgTaskScheduler scheduler, String id, SgMirrorScope scope, long configId,
                            Object save, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {

        super(scheduler, id, scope, configId, save, mirrorService, securityContext);
    }

    /**
     * Limits this task to the LEGACY stage, so it is not applied to repositories in other stages.
     */
    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.LEGACY);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot readOnlySettings) {
        try {
            // The base task's own work runs before any file in the repository area is touched.
            super.runSecurely(readOnlySettings);

            setProgressMessage("Upgrading...", 100);

            // Both files live in the subgit directory; the status file decides the imported case
            // and is removed later, and the temp file receives the user config when no run config
            // exists.
            File statusFile = new File(getRepositoryArea().getSubgitDir(), "status");
            File tmpConfigFile = new File(getRepositoryArea().getSubgitDir(), "config.tmp");

            // Computed once and used twice: it picks the source config here and decides whether
            // install runs at the end.
            boolean activeConfigExists = SgFileUtil.isFileExistsAndReadable(getRepositoryArea().getRunConfigFile());

            GitSettings sourceConfig;

            if (!activeConfigExists) {
                // With no run config and a completed import, nothing is converted; the internal
                // files are cleared and the method returns with an empty message.
                if (isImported(statusFile)) {
                    setProgressMessage("Imported repository detected...", 100);

                    backupAndRemove();

                    setMessage(null);
                    return;
                }

                // The temp file is backed up before the move, because REPLACE_EXISTING would
                // otherwise destroy any earlier file at that path with no way to restore it.
                getBackup().backup(tmpConfigFile);

                getBackup().backup(getRepositoryArea().getConfigFile());
                // After the move, the user config path is empty and the moved file becomes the
                // source of all settings.
                Files.move(getRepositoryArea().getConfigFile().toPath(), tmpConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                sourceConfig = GitSettings.create(tmpConfigFile, getRepositoryArea().getRootDir());
            } else {
                // With a run config present, the user config is backed up and deleted, and the
                // active config becomes the source instead.
                getBackup().backup(getRepositoryArea().getConfigFile());
                Files.deleteIfExists(getRepositoryArea().getConfigFile().toPath());

                sourceConfig = createActiveConfig();
            }

            getBackup().backup(getRepositoryArea().getRunConfigFile(), new File(getRepositoryArea().getSubgitDir(), "active.2.0.x.config"));
            getBackup().backup(getRepositoryArea().getConfigFile(), new File(getRepositoryArea().getSubgitDir(), "user.2.0.x.config"));

            // The status file is backed up and deleted so it is absent after the upgrade; a
            // rollback restores it.
            getBackup().backup(statusFile);
            Files.deleteIfExists(statusFile.toPath());

            // All three configs are loaded before any option is moved between them.
            sourceConfig.load();

            GitSettings hiddenUserConfig = createUserHiddenConfig();
            hiddenUserConfig.load();

            GitSettings visibleUserConfig = createUserVisibleConfig();
            visibleUserConfig.load();

            setProgressMessage("Validating credentials...", 100);
            // Must run before upgradeConfigFiles: it reads the SVN URL, spooling, timeout and auth
            // options from sourceConfig, and the later step removes several of them.
            upgradeCredentials(sourceConfig);

            setProgressMessage("Validating options...", 100);
            upgradeConfigFiles(sourceConfig, hiddenUserConfig, visibleUserConfig, getSettingsEditor());

            // Saved only after every option has been moved, so a failure during the move leaves
            // the files on disk as they were.
            hiddenUserConfig.save();
            visibleUserConfig.save();

            documentConfig(visibleUserConfig);

            upgradeAuthorsFile();

            if (activeConfigExists) {
                setProgressMessage("Applying new configuration...", 100);

                // New settings are loaded from the editor that the earlier steps filled, then
                // installed.
                SgSettings newSettings = getMirrorService().loadInstallConfiguration((SgMirrorScope) getScope(), getRepository(),
                        getRepositoryArea(), getSettingsEditor(), false);

                try {
                    install(newSettings);
                } catch (Throwable th) {
                    // An authentication failure anywhere in the cause chain is ignored so the
                    // upgrade still completes; any other error is rethrown and reaches the outer
                    // catch.
                    if (!isAuthenticationError(th, null)) {
                        throw th;
                    }
                }
            }

            // The editor is saved only after install has succeeded or failed on authentication
            // alone.
            getSettingsEditor().save();

            setMessage(null);

            // Deleting the backup is the last step, so any earlier throw leaves it intact for
            // rollbackSecurely.
            getBackup().delete();
        } catch (Throwable undeclared) {
            // rethrow passes checked exceptions through unchanged, so runSecurely needs no throws
            // clause while still failing with the original error.
            throw rethrow(undeclared);
        }
    }

    /**
     * Writes default authors content only when the authors file is missing, unreadable or empty; a
     * readable non-empty file is never overwritten, and a null path does nothing.
     */
    private void upgradeAuthorsFile() {
        File authorsFile = getRepositoryArea().getAuthorsFile();

        boolean authorsFileExists = authorsFile != null && SgFileUtil.isFileExistsAndReadable(authorsFile);

        if (authorsFile != null) {
            if (!authorsFileExists || authorsFile.length() == 0) {
                // The "authors" message section is the default content; a null section falls back
                // to an empty string, which is still encoded and written.
                String defaultAuthorsContent = Messages.getInstance().getSectionText("authors");

                if (defaultAuthorsContent == null) {
                    defaultAuthorsContent = "";
                }

                String fileContents = PasswordEncoder.encode(defaultAuthorsContent);
                try {
                    getMirrorService().writeTextFileContents(authorsFile, fileContents);
                } catch (SgException ex) {
                    // A failed write is logged at info level and does not fail the upgrade.
                    AppLogger.getLogger().info(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Backs up the subgit directory and the "svn" directory under the root, then deletes every
     * entry of the subgit directory except the logs directory, and finally the "svn" directory
     * itself.
     */
    private void backupAndRemove() {
        File stashDir = new File(getRepositoryArea().getRootDir(), "svn");

        getBackup().backup(getRepositoryArea().getSubgitDir());
        getBackup().backup(stashDir);

        File[] internalFiles = getRepositoryArea().getSubgitDir().listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; then nothing
        // inside it is deleted.
        if (internalFiles != null) {
            for (File file : internalFiles) {
                if (!file.equals(getRepositoryArea().getLogsDir())) {
                    FileUtils.delete(file);
                }
            }
        }

        FileUtils.delete(stashDir);
    }

    /**
     * Runs on the settings editor passed as newSettings and edits sourceConfig in place; anything
     * removed from sourceConfig here is not carried into the visible config.
     */
    private void upgradeConfigFiles(GitSettings sourceConfig, GitSettings destHidden, GitSettings destVisible, SgSettings newSettings) {
        List<String> userConfigFiles = sourceConfig.getList(CommandSpec.PATHS);
        boolean globalAuthors = false;
        boolean localAuthors = false;

        // For example, paths [a, G, L], where G is a global mapping file and L a local one, become
        // AUTHORS_MAPPING (true, false, true), and the visible config keeps only [a]. The iterator
        // removal needs getList to return a modifiable list.
        for (Iterator<String> it = userConfigFiles.iterator(); it.hasNext(); ) {
            String file = it.next();

            if (getMirrorService().getAuthorsService().isGlobalMappingFile(file)) {
                globalAuthors = true;
                it.remove();
            } else if (getMirrorService().getAuthorsService().isLocalMappingFile(file)) {
                localAuthors = true;
                it.remove();
            }
        }

        newSettings.set(SgMirrorOption.AUTHORS_MAPPING, new SgAuthorsMappingOptions(globalAuthors, false, localAuthors));

        // The authors file encoding is taken from the DESCRIPTION key and may be null.
        String legacyAuthorsFileEncoding = sourceConfig.getString(CommandSpec.DESCRIPTION);
        newSettings.set(SgMirrorOption.CORE_AUTHORS_FILE_ENCODING, legacyAuthorsFileEncoding);

        destVisible.setList(CommandSpec.PATHS, userConfigFiles);
        sourceConfig.remove(CommandSpec.PATHS);

        sourceConfig.remove(CommandSpec.DESCRIPTION);

        // The branch layout and exclusion options go to the hidden config.
        moveConfigOptions(sourceConfig, destHidden,
                SgConfigOption.TRUNK, SgConfigOption.BRANCHES, SgConfigOption.TAGS, SgConfigOption.SHELVES,
                SgConfigOption.EXCLUDE_BRANCHES,
                SgConfigOption.EXCLUDE_PATH
        );

        // Authentication options are removed from the hidden config; credentials now reach the
        // editor through upgradeCredentials.
        deleteAuthenticationOptions(destHidden);

        // Works on sourceConfig, so the options it takes over are not moved to the visible config below.
        moveStashManagedOptionsToStash(sourceConfig, newSettings);

        moveConfigOptions(sourceConfig, destVisible);

        // The hidden config always receives the current daemon classpath, whatever the source
        // held.
        setConfigOption(destHidden, SgConfigOption.DAEMON_CLASSPATH, getDaemonClasspath());
    }

    /**
     * Picks one credential set by testing each candidate from loadCredentials, then fills in a
     * missing password and tidies up the passwords file.
     */
    private void upgradeCredentials(GitSettings sourceConfig) {
        SgCredentials[] legacyCredentials = loadCredentials(sourceConfig);
        // The connection tests below use the URL, spooling and timeouts copied into the editor
        // here.
        prepareTestSettings(sourceConfig);

        SgCredentials fullAccessCredentials = null;
        SgCredentials readAccessCredentials = null;

        for (SgCredentials credentials : legacyCredentials) {
            if (credentials != null) {
                AppLogger.getLogger().info("testing credentials: " + credentials);

                // The editor's CREDENTIALS value is overwritten for each test; the final value is
                // set after the loop.
                getSettingsEditor().set(SgMirrorOption.CREDENTIALS, credentials);

                SgConnectionTest connectionTest = getMirrorService().getSubversionService()
                        .testConnection(getSettingsEditor());

                // The first candidate with read and write access wins and ends the loop. Otherwise
                // the first read-only candidate is kept. With none of either, cache credentials
                // with a null path are used.
                if (connectionTest.isReadAccess() && connectionTest.isWriteAccess()) {
                    fullAccessCredentials = credentials;

                    AppLogger.getLogger().info("full access");

                    break;
                }

                if (connectionTest.isReadAccess() && (readAccessCredentials == null)) {
                    readAccessCredentials = credentials;

                    AppLogger.getLogger().info("read access only");
                } else {
                    AppLogger.getLogger().info("no access: " + connectionTest.getErrorMessage());
                }
            }
        }

        SgCredentials upgradedCredentials = null;

        if (fullAccessCredentials != null) {
            upgradedCredentials = fullAccessCredentials;
        } else if (readAccessCredentials != null) {
            upgradedCredentials = readAccessCredentials;
        } else {
            upgradedCredentials = createCacheCredentials(null);
        }

        File passwordsFile = sourceConfig.getFile(SgConfigOption.SVN_AUTH_PASSWORDS);

        // When the chosen credentials have no password, a plain password option takes precedence
        // over the passwords file.
        if (sourceConfig.getString(SgConfigOption.SVN_AUTH_PASSWORD) != null
                && (upgradedCredentials.getPassword() == null)) {

            String passwordString = sourceConfig.getString(SgConfigOption.SVN_AUTH_PASSWORD);

            char[] password = passwordString != null ? passwordString.toCharArray() : null;
            String userName = sourceConfig.getString(SgConfigOption.SVN_AUTH_USER_NAME);

            getSettingsEditor().set(SgMirrorOption.CREDENTIALS,
                    addPasswordToCredentials(upgradedCredentials, userName, password));
        } else if (passwordsFile != null
                && (upgradedCredentials.getPassword() == null)) {

            Map<String, char[]> configPasswords = loadPasswordsFile(passwordsFile);

            String userName = null;
            char[] password = null;

            // With a known user name, only that user's password is taken. Without one, the first
            // entry the map's iterator yields supplies both name and password.
            if (upgradedCredentials.getUserName() != null) {
                userName = upgradedCredentials.getUserName();
                password = configPasswords.get(upgradedCredentials.getUserName());
            } else if (!configPasswords.isEmpty()) {
                Map.Entry<String, char[]> entry = configPasswords.entrySet().iterator().next();

                userName = entry.getKey();
                password = entry.getValue();
            }

            getSettingsEditor().set(SgMirrorOption.CREDENTIALS,
                    addPasswordToCredentials(upgradedCredentials, userName, password));
        } else {
            getSettingsEditor().set(SgMirrorOption.CREDENTIALS, upgradedCredentials);
        }

        if (passwordsFile != null) {
            Map<String, char[]> configPasswords = loadPasswordsFile(passwordsFile);

            // A passwords file with zero or one entry is deleted. A larger file is copied to the
            // repository's passwd file unless that is the same path. IO errors in either case are
            // ignored.
            if (configPasswords.size() <= 1) {
                try {
                    Files.deleteIfExists(passwordsFile.toPath());
                } catch (IOException ignore) {
                }
            } else {
                File copyTarget = getRepositoryArea().getPasswdFile();

                if (copyTarget != null && !copyTarget.getAbsoluteFile().equals(passwordsFile.getAbsoluteFile())) {
                    try {
                        Files.copy(passwordsFile.toPath(), copyTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Returns the credentials unchanged when the name or password is null, when they already carry
     * a password, or when their user name differs. For example, user "u" with no password plus
     * ("u", p) yields a copy with password p, and p also becomes the SSL password if none was set.
     */
    private SgCredentials addPasswordToCredentials(SgCredentials credentials, String userName, char[] password) {
        if (userName != null && password != null) {
            if (credentials.getPassword() != null) {
                return credentials;
            }

            if (credentials.getUserName() != null && !credentials.getUserName().equals(userName)) {
                return credentials;
            }

            SgCredentials.Builder builder = SgCredentials.builder()
                    .fromCredentials(credentials)
                    .setUserName(userName)
                    .setPassword(password);

            if (credentials.getSslPassword() == null) {
                builder.setSslPassword(password);
            }

            return builder.build();
        }

        return credentials;
    }

    /**
     * Copies only options present in the config. A timeout that is negative, or that falls back to
     * the -1 default, ends up null rather than negative; for example, "-5" gives -5 and is then
     * cleared.
     */
    private void prepareTestSettings(GitSettings config) {
        RepoLocation svnUrl = config.getCredentials(SgConfigOption.SVN_URL, true);
        SgSettingsEditor editor = getSettingsEditor();

        editor.set(SgMirrorOption.SVN_URL, svnUrl);

        if (config.getString(SgConfigOption.SVN_HTTP_SPOOLING) != null) {
            editor.set(SgMirrorOption.SVN_HTTP_SPOOLING, config.getBoolean(SgConfigOption.SVN_HTTP_SPOOLING, true));
        }

        if (config.getString(SgConfigOption.SVN_READ_TIMEOUT) != null) {
            editor.set(SgMirrorOption.SVN_READ_TIMEOUT, config.getInt(SgConfigOption.SVN_READ_TIMEOUT, -1));

            if (editor.get(SgMirrorOption.SVN_READ_TIMEOUT) < 0) {
                editor.set(SgMirrorOption.SVN_READ_TIMEOUT, null);
            }
        }

        if (config.getString(SgConfigOption.SVN_CONNECT_TIMEOUT) != null) {
            editor.set(SgMirrorOption.SVN_CONNECT_TIMEOUT, config.getInt(SgConfigOption.SVN_CONNECT_TIMEOUT, -1));

            if (editor.get(SgMirrorOption.SVN_CONNECT_TIMEOUT) < 0) {
                editor.set(SgMirrorOption.SVN_CONNECT_TIMEOUT, null);
            }
        }
    }

    /**
     * Writes URL, minimal revision, EOL and ignore translation, default domain, encoding and fetch
     * interval to the settings, then removes the consumed keys from sourceConfig. The defaults
     * are: minimal revision 1, translation flags true, fetch interval -1, which becomes 0.
     */
    private void moveStashManagedOptionsToStash(GitSettings sourceConfig, SgSettings editor) {
        RepoLocation svnUrl = sourceConfig.getCredentials(SgConfigOption.SVN_URL, true);
        String defaultDomain = sourceConfig.getString(CommandSpec.TITLE);
        String authorsFileEncoding = sourceConfig.getString(CommandSpec.DESCRIPTION);
        int fetchInterval = sourceConfig.getInt(SgConfigOption.SVN_FETCH_INTERVAL, -1);
        long minimalRevision = sourceConfig.getLong(SgConfigOption.SVN_MINIMAL_REVISION, 1L);
        boolean translateEols = sourceConfig.getBoolean(SgConfigOption.TRANSLATE_EOLS, true);
        boolean translateIgnores = sourceConfig.getBoolean(SgConfigOption.TRANSLATE_IGNORES, true);

        editor.set(SgMirrorOption.SVN_URL, svnUrl);

        // A negative minimal revision is not stored in the settings; the key is removed from the
        // source instead.
        if (minimalRevision >= 0) {
            editor.set(SgMirrorOption.SVN_MINIMAL_REVISION, minimalRevision);
        } else {
            sourceConfig.remove(SgConfigOption.SVN_MINIMAL_REVISION);
        }

        editor.set(SgMirrorOption.TRANSLATE_EOLS, translateEols);
        editor.set(SgMirrorOption.TRANSLATE_IGNORES, translateIgnores);

        if (defaultDomain != null) {
            editor.set(SgMirrorOption.CORE_DEFAULT_DOMAIN, defaultDomain);
        }

        if (authorsFileEncoding != null) {
            editor.set(SgMirrorOption.CORE_AUTHORS_FILE_ENCODING, authorsFileEncoding);
        }

        // An absent or negative fetch interval is stored as 0.
        if (fetchInterval >= 0) {
            editor.set(SgMirrorOption.SVN_FETCH_INTERVAL, fetchInterval);
        } else {
            editor.set(SgMirrorOption.SVN_FETCH_INTERVAL, 0);

            sourceConfig.setInt(SgConfigOption.SVN_FETCH_INTERVAL, 0);
        }

        sourceConfig.remove(CommandSpec.TITLE);
        sourceConfig.remove(SgConfigOption.SVN_HTTP_SPOOLING);
        sourceConfig.remove(SgConfigOption.SVN_CONNECT_TIMEOUT);
        sourceConfig.remove(SgConfigOption.SVN_READ_TIMEOUT);
        sourceConfig.remove(SgConfigOption.SVN_FETCH_INTERVAL);
        sourceConfig.remove(CommandSpec.DESCRIPTION);
    }

    @Override
    protected void rollbackSecurely(SgSettingsSnapshot readOnlySettings) {
        // Restores every file the run backed up, including the imported-repository case.
        getBackup().restore();
    }

    @Override
    public void postRunSecurely(SgSettingsSnapshot readOnlySettings) {
        // Acts only after a successful run. A sync is scheduled only when a readable run config
        // exists, which the imported case leaves absent because it clears the subgit directory.
        if (getState() == SgTaskState.SUCCESS) {
            setPaused(false);

            if (SgFileUtil.isFileExistsAndReadable(getRepositoryArea().getRunConfigFile())) {
                schedule("sync");
            }
        }
    }

    /**
     * Builds candidates in test order: config user and password, then an SSH key (svn+ssh), then
     * SSL certificates (https) with the config password and with each passwords-file user, then
     * each passwords-file user as plain credentials, then the SSH agent, then cache credentials.
     * Order matters because upgradeCredentials keeps the first full-access match.
     */
    private static SgCredentials[] loadCredentials(GitSettings sourceConfig) {
        String userName = sourceConfig.getString(SgConfigOption.SVN_AUTH_USER_NAME);

        String url = sourceConfig.getString(SgConfigOption.SVN_URL);

        boolean isSSH = url != null && url.startsWith("svn+ssh://");
        boolean isHTTPS = url != null && url.startsWith("https://");

        List<SgCredentials> authacc = new ArrayList<SgCredentials>();

        if (userName != null && sourceConfig.getString(SgConfigOption.SVN_AUTH_PASSWORD) != null) {
            authacc.add(createSimpleCredentials(userName,
                    sourceConfig.getString(SgConfigOption.SVN_AUTH_PASSWORD)));
        }

        Map<String, char[]> passwords = loadPasswordsFile(
                sourceConfig.getFile(SgConfigOption.SVN_AUTH_PASSWORDS)
        );

        if (isSSH) {
            if (userName != null && sourceConfig.getFile(SgConfigOption.SVN_AUTH_SSH_KEY_FILE) != null) {
                // The key or certificate builders return null when the file cannot be read; such
                // nulls stay in the array and upgradeCredentials skips them.
                authacc.add(createSshKeyCredentials(userName,
                        sourceConfig.getFile(SgConfigOption.SVN_AUTH_SSH_KEY_FILE),
                        sourceConfig.getString(SgConfigOption.SVN_AUTH_SSH_PASSPHRASE)));
            }
        } else if (isHTTPS) {
            if (userName != null && sourceConfig.getFile(SgConfigOption.SVN_AUTH_SSL_CERT_FILE) != null) {
                authacc.add(createSslCertCredentials(userName,
                        sourceConfig.getFile(SgConfigOption.SVN_AUTH_SSL_CERT_FILE),
                        sourceConfig.getString(SgConfigOption.SVN_AUTH_SSL_PASSPHRASE),
                        sourceConfig.getString(SgConfigOption.SVN_AUTH_PASSWORD))
                );

                // These extra certificate candidates exist only when a certificate file is
                // configured.
                for (String user : passwords.keySet()) {
                    char[] pwd = passwords.get(user);
                    String password = pwd != null ? new String(pwd) : null;

                    authacc.add(createSslCertCredentials(user,
                            sourceConfig.getFile(SgConfigOption.SVN_AUTH_SSL_CERT_FILE),
                            sourceConfig.getString(SgConfigOption.SVN_AUTH_SSL_PASSPHRASE),
                            password)
                    );
                }
            }
        }

        for (String user : passwords.keySet()) {
            char[] pwd = passwords.get(user);
            String svnPassword = pwd != null ? new String(pwd) : null;

            authacc.add(createSimpleCredentials(user, svnPassword));
        }

        if (isSSH) {
            authacc.add(createAgentCredentials(userName));
        }

        // The default-directory flag is checked first; a configured directory is used only when
        // that flag is false.
        if (sourceConfig.getBoolean(SgConfigOption.SVN_AUTH_USE_DEFAULT_CONFIG_DIRECTORY, false)) {
            authacc.add(createCacheCredentials(null));
        } else if (sourceConfig.getFile(SgConfigOption.SVN_AUTH_CONFIG_DIRECTORY) != null) {
            authacc.add(createCacheCredentials(sourceConfig.getFile(SgConfigOption.SVN_AUTH_CONFIG_DIRECTORY)));
        }

        return authacc.toArray(new SgCredentials[authacc.size()]);
    }

    /**
     * Plain name and password credentials with caching off; a null password stays null.
     */
    private static SgCredentials createSimpleCredentials(String userName, String password) {
        SgCredentials.Builder builder = SgCredentials.builder();

        builder.setType(SgCredentials.Type.SIMPLE);
        builder.setUseCache(false);
        builder.setUserName(userName);
        builder.setPassword(password != null ? password.toCharArray() : null);

        return builder.build();
    }

    /**
     * Stores the key by file name plus its full contents; returns null when the file cannot be
     * read.
     */
    private static SgCredentials createSshKeyCredentials(String userName, File sshKeyPath, String passphrase) {
        SgCredentials.Builder builder = SgCredentials.builder();

        builder.setType(SgCredentials.Type.SSH);
        builder.setUseCache(false);
        builder.setUserName(userName);

        byte[] sshKeyValue = loadFile(sshKeyPath);

        if (sshKeyValue == null) {
            return null;
        }

        builder.setSshKey(sshKeyPath.getName());
        builder.setSshKeyValue(sshKeyValue);
        builder.setPassphrase(passphrase != null ? passphrase.toCharArray() : null);

        return builder.build();
    }

    /**
     * Same as the SSH key case for a certificate. The SSL password and the certificate passphrase
     * are stored separately.
     */
    private static SgCredentials createSslCertCredentials(String userName, File sslCertPath,
                                                          String sslPassphrase, String sslPassword) {

        SgCredentials.Builder builder = SgCredentials.builder();

        builder.setType(SgCredentials.Type.SSL);
        builder.setUseCache(false);
        builder.setUserName(userName);

        byte[] certValue = loadFile(sslCertPath);

        if (certValue == null) {
            return null;
        }

        builder.setSslCert(sslCertPath.getName());
        builder.setSslCertValue(certValue);
        builder.setSslPassword(sslPassword != null ? sslPassword.toCharArray() : null);
        builder.setPassphrase(sslPassphrase != null ? sslPassphrase.toCharArray() : null);

        return builder.build();
    }

    /**
     * Marks the credentials as coming from a cache; a null path is what both the default-directory
     * case and the no-access fallback pass.
     */
    private static SgCredentials createCacheCredentials(File svnConfigPath) {
        SgCredentials.Builder builder = SgCredentials.builder();

        builder.setUseCache(true);
        builder.setCachePath(svnConfigPath);

        return builder.build();
    }

    /**
     * SSH credentials that use the agent instead of a key file.
     */
    private static SgCredentials createAgentCredentials(String userName) {
        SgCredentials.Builder builder = SgCredentials.builder();

        builder.setType(SgCredentials.Type.SSH);
        builder.setUseCache(false);
        builder.setUserName(userName);
        builder.setUseSshAgent(true);

        return builder.build();
    }

    /**
     * A null or unreadable file yields an empty map, so callers can iterate without null checks.
     */
    private static Map<String, char[]> loadPasswordsFile(File passwordsFile) {
        if (passwordsFile == null) {
            return new HashMap<String, char[]>();
        }

        try {
            return org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory.loadPasswordsFromFile(passwordsFile);
        } catch (Exception ex) {
            // loadPasswordsFromFile throws its TranslatorException undeclared.
            return new HashMap<String, char[]>();
        }
    }

    private static byte[] loadFile(File sshKeyPath) {
        try {
            // Any SVNException becomes null, which the builders treat as no credentials.
            return SVNFileUtil.readFully(sshKeyPath);
        } catch (SVNException ex) {
            return null;
        }
    }

    /**
     * True only when the stored message is a String that starts with the import prefix and
     * contains the completion phrase after position 0. A missing or non-String message gives
     * false.
     */
    private boolean isImported(File statusFile) {
        Map<String, Object> legacyStatus = getMirrorService().loadLegacyStatus(statusFile);

        if (legacyStatus.get("message") instanceof String) {
            final String legacyMessage = legacyStatus.get("message").toString();

            return legacyMessage.startsWith("Import to Git repository ")
                    && legacyMessage.indexOf(" has been completed; ") > 0;
        }

        return false;
    }

    private static boolean isAuthenticationError(Throwable th, Set<Throwable> traversed) {
        // The traversed set stops the walk when a cause chain loops back on itself. A null
        // throwable ends the walk with false.
        traversed = traversed == null ? new HashSet<Throwable>() : traversed;

        // For example, a RuntimeException caused by an SVNAuthenticationException returns true on
        // the second call.
        if (th instanceof SVNAuthenticationException) {
            return true;
        }

        if (th != null && !traversed.contains(th)) {
            traversed.add(th);

            return isAuthenticationError(th.getCause(), traversed);
        }

        return false;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so any throwable leaves unchanged. Callers write
        // "throw rethrow(x)" so the compiler treats the call as never returning.
        throw (T) thrown;
    }
}
