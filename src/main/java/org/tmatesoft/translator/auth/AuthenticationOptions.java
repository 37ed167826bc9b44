/*
 * Holds one immutable set of Subversion login settings: user name, password, private key and
 * passphrase, flags that turn off credential storage and prompting, an optional runtime credential
 * store, and two maps that remember plain-text storage answers. SvnAuthenticationManagerFactory
 * reads these settings each time it builds an authentication manager. The two maps are passed by
 * reference to CachingAuthStoreHandler, which writes into them.
 */
package org.tmatesoft.translator.auth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

public class AuthenticationOptions {

    /**
     * Shared default with no credentials, and with storage and prompting both turned off. Its two
     * HashMaps are single instances, so every user of DEFAULT shares and fills the same answer
     * caches.
     */
    public static final AuthenticationOptions DEFAULT =
            new AuthenticationOptions(null, null, null, null,
                    true, true, null, new HashMap(), new HashMap());

    @Nullable
    private final String userName;
    @Nullable
    private final String password;
    @Nullable
    private final File privateKeyFile;
    @Nullable
    private final String passphrase;
    private final boolean storageDisabled;
    private final boolean nonInteractive;
    @Nullable
    private final ISVNAuthenticationStorage runtimeStorage;
    /**
     * Maps keys to Boolean answers from a store handler. The map is kept by reference, not copied,
     * so entries that CachingAuthStoreHandler adds show up through getPlainTextPasswords.
     */
    private final Map plainTextPasswords;
    private final Map plainTextPassphrases;

    public AuthenticationOptions(String optUsername, String optPassword,
                                 File privateKeyFile, String passphrase,
                                 boolean storageDisabled, boolean nonInteractive,
                                 ISVNAuthenticationStorage runtimeStorage,
                                 Map plainTextPasswords, Map plainTextPassphrases) {
        this.userName = optUsername;
        this.password = optPassword;
        this.privateKeyFile = privateKeyFile;
        this.passphrase = passphrase;
        this.storageDisabled = storageDisabled;
        this.nonInteractive = nonInteractive;
        this.runtimeStorage = runtimeStorage;
        this.plainTextPasswords = plainTextPasswords;
        this.plainTextPassphrases = plainTextPassphrases;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    @Nullable
    public String getPassphrase() {
        return passphrase;
    }

    public boolean isStorageDisabled() {
        return storageDisabled;
    }

    public boolean isNonInteractive() {
        return nonInteractive;
    }

    @Nullable
    public ISVNAuthenticationStorage getRuntimeStorage() {
        return runtimeStorage;
    }

    public Map getPlainTextPasswords() {
        return plainTextPasswords;
    }

    public Map getPlainTextPassphrases() {
        return plainTextPassphrases;
    }
}
