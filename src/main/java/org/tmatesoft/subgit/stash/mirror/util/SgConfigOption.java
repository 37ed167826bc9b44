/*
 * Collects the configuration keys the mirror reads and writes, each a CommandSpec that ties a
 * store, an optional section and a key name together. Authentication keys sit in the "auth" store,
 * connection and fetch keys in the SUFFIX store, and the layout keys are translator keys moved by
 * withSection into the section named after that same store. The EOL and ignore keys reuse
 * translator keys as they are, and the daemon keys use the JVM section. All are static finals,
 * built once when the class loads, in the order written.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.config.SettingDescriptor;

/**
 * Config option keys. The authentication keys share the "default" section name. The connection and
 * fetch keys pass null instead. The location keys live in the repository's location section, where
 * the translator reads them.
 */
public class SgConfigOption {

    public static final CommandSpec SVN_AUTH_CONFIG_DIRECTORY =
            CommandSpec.create(ConfigStore.of("auth"), "default", "subversionConfigurationDirectory");
    public static final CommandSpec SVN_AUTH_USE_DEFAULT_CONFIG_DIRECTORY =
            CommandSpec.create(ConfigStore.of("auth"), "default", "useDefaultSubversionConfigurationDirectory");
    public static final CommandSpec SVN_AUTH_USER_NAME =
            CommandSpec.create(ConfigStore.of("auth"), "default", "userName");
    public static final CommandSpec SVN_AUTH_PASSWORD =
            CommandSpec.create(ConfigStore.of("auth"), "default", "password");
    public static final CommandSpec SVN_AUTH_SSH_PASSPHRASE =
            CommandSpec.create(ConfigStore.of("auth"), "default", "sshKeyFilePassphrase");
    public static final CommandSpec SVN_AUTH_SSH_KEY_FILE =
            CommandSpec.create(ConfigStore.of("auth"), "default", "sshKeyFile");
    public static final CommandSpec SVN_AUTH_SSL_PASSPHRASE =
            CommandSpec.create(ConfigStore.of("auth"), "default", "sslClientCertPassphrase");
    public static final CommandSpec SVN_AUTH_SSL_CERT_FILE =
            CommandSpec.create(ConfigStore.of("auth"), "default", "sslClientCertFile");
    public static final CommandSpec SVN_AUTH_PASSWORDS =
            CommandSpec.create(ConfigStore.of("auth"), "default", "passwords");
    /**
     * Unlike the layout keys below, these pass a null section rather than LOCATION, even though
     * they share the SUFFIX store.
     */
    public static final CommandSpec SVN_HTTP_SPOOLING =
            CommandSpec.create(ConfigStore.SUFFIX, null, "httpSpooling");
    public static final CommandSpec SVN_READ_TIMEOUT =
            CommandSpec.create(ConfigStore.SUFFIX, null, "readTimeout");
    public static final CommandSpec SVN_CONNECT_TIMEOUT =
            CommandSpec.create(ConfigStore.SUFFIX, null, "connectTimeout");
    public static final CommandSpec SVN_FETCH_INTERVAL =
            CommandSpec.create(ConfigStore.SUFFIX, null, "fetchInterval");

    /**
     * Must stay above the keys that use it, because Java rejects a static initializer that reads a
     * later static field by its simple name.
     */
    private static final String LOCATION = ConfigStore.SUFFIX.getName();

    public static final CommandSpec SVN_URL = CommandSpec.create(ConfigStore.SUFFIX, null, "url");
    /**
     * withSection keeps the translator's key name and changes only the section it points at.
     */
    public static final CommandSpec SVN_MINIMAL_REVISION = LocationSettings.minimalRevisionKey.withSection(LOCATION);
    /**
     * Used without withSection, so these two keep whatever section SettingDescriptor gave them.
     */
    public static final CommandSpec TRANSLATE_EOLS = SettingDescriptor.processEolsKey;
    public static final CommandSpec TRANSLATE_IGNORES = SettingDescriptor.processIgnoresKey;

    /** The layout mapping and exclusions: the options the user edits in the visible config. */
    public static final CommandSpec TRUNK = LocationSettings.trunkKey.withSection(LOCATION);
    public static final CommandSpec BRANCHES = LocationSettings.branchesKey.withSection(LOCATION);
    public static final CommandSpec TAGS = LocationSettings.tagsKey.withSection(LOCATION);
    public static final CommandSpec SHELVES = LocationSettings.shelvesKey.withSection(LOCATION);
    public static final CommandSpec EXCLUDE_BRANCHES = LocationSettings.excludeBranchesKey.withSection(LOCATION);
    public static final CommandSpec EXCLUDE_PATH = LocationSettings.excludePathKey.withSection(LOCATION);

    /** The daemon's class path (the installed binaries), timeouts in seconds and Java options. */
    public static final CommandSpec DAEMON_CLASSPATH = CommandSpec.PATH_LIST;
    /**
     * Built with the two-argument form of create, unlike the three-argument keys above.
     */
    public static final CommandSpec DAEMON_IDLE_TIMEOUT = CommandSpec.create(ConfigStore.JVM_SECTION, "timeout");
    public static final CommandSpec DAEMON_LAUNCH_TIMEOUT = CommandSpec.create(ConfigStore.JVM_SECTION, "launchTimeout");
    public static final CommandSpec DAEMON_JAVA_OPTIONS = CommandSpec.create(ConfigStore.JVM_SECTION, "javaOptions");
}
