package org.tmatesoft.subgit.stash.mirror.util;

import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigStore;

/**
 * Config option keys. The authentication keys share the "default" section name. The connection and
 * fetch keys pass null instead.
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
    public static final CommandSpec SVN_HTTP_SPOOLING =
            CommandSpec.create(ConfigStore.LOCAL, null, "httpSpooling");
    public static final CommandSpec SVN_READ_TIMEOUT =
            CommandSpec.create(ConfigStore.LOCAL, null, "readTimeout");
    public static final CommandSpec SVN_CONNECT_TIMEOUT =
            CommandSpec.create(ConfigStore.LOCAL, null, "connectTimeout");
    public static final CommandSpec SVN_FETCH_INTERVAL =
            CommandSpec.create(ConfigStore.LOCAL, null, "fetchInterval");
}
