package org.tmatesoft.subgit.stash.mirror.util;

import org.tmatesoft.translator.config.ConfigOption;
import org.tmatesoft.translator.config.ConfigStore;

/**
 * Config option keys. The authentication keys share the "default" section name. The connection and
 * fetch keys pass null instead.
 */
public class SgConfigOption {

    public static final ConfigOption SVN_AUTH_CONFIG_DIRECTORY =
            ConfigOption.a(ConfigStore.c, "default", "subversionConfigurationDirectory");
    public static final ConfigOption SVN_AUTH_USE_DEFAULT_CONFIG_DIRECTORY =
            ConfigOption.a(ConfigStore.c, "default", "useDefaultSubversionConfigurationDirectory");
    public static final ConfigOption SVN_AUTH_USER_NAME =
            ConfigOption.a(ConfigStore.c, "default", "userName");
    public static final ConfigOption SVN_AUTH_PASSWORD =
            ConfigOption.a(ConfigStore.c, "default", "password");
    public static final ConfigOption SVN_AUTH_SSH_PASSPHRASE =
            ConfigOption.a(ConfigStore.c, "default", "sshKeyFilePassphrase");
    public static final ConfigOption SVN_AUTH_SSH_KEY_FILE =
            ConfigOption.a(ConfigStore.c, "default", "sshKeyFile");
    public static final ConfigOption SVN_AUTH_SSL_PASSPHRASE =
            ConfigOption.a(ConfigStore.c, "default", "sshClientCertPassphrase");
    public static final ConfigOption SVN_AUTH_SSL_CERT_FILE =
            ConfigOption.a(ConfigStore.c, "default", "sslClientCertFile");
    public static final ConfigOption SVN_AUTH_PASSWORDS =
            ConfigOption.a(ConfigStore.c, "default", "passwords");
    public static final ConfigOption SVN_HTTP_SPOOLING =
            ConfigOption.a(ConfigStore.b, null, "httpSpooling");
    public static final ConfigOption SVN_READ_TIMEOUT =
            ConfigOption.a(ConfigStore.b, null, "readTimeout");
    public static final ConfigOption SVN_CONNECT_TIMEOUT =
            ConfigOption.a(ConfigStore.b, null, "connectTimeout");
    public static final ConfigOption SVN_FETCH_INTERVAL =
            ConfigOption.a(ConfigStore.b, null, "fetchInterval");
}
