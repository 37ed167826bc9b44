// Stands in for the SVN library's class DefaultSVNAuthenticationManager.
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;

import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Credentials from a configuration directory: the command-line tools read its credentials cache
 * themselves (see {@link #getConfigDirectory()}); this manager adds the explicitly given user
 * name, password and private key, the run-time storage, and then asks the provider.
 */
public class DefaultSVNAuthenticationManager implements ISVNAuthenticationManager, ISVNSSLPasspharsePromptSupport {

    private final File configDirectory;
    private final boolean storeAuth;
    private final String userName;
    private final String password;
    private final File privateKey;
    private final String passphrase;
    private ISVNAuthenticationProvider provider;
    private ISVNAuthenticationStorageOptions storageOptions = ISVNAuthenticationStorageOptions.DEFAULT;
    private ISVNAuthenticationStorage runtimeStorage;
    private SVNAuthentication previous;
    private int step;

    public DefaultSVNAuthenticationManager(@Nullable File configDirectory, boolean storeAuth, @Nullable String userName,
                                           @Nullable String password, @Nullable File privateKey, @Nullable String passphrase) {
        this.configDirectory = configDirectory;
        this.storeAuth = storeAuth;
        this.userName = userName;
        this.password = password;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
    }

    /** The directory whose configuration and credentials cache the tools use, or null for their default. */
    @Nullable
    public File getConfigDirectory() {
        return configDirectory;
    }

    /** True when credentials that worked may be kept in the cache. */
    public boolean isStoreAuth() {
        return storeAuth;
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
        this.provider = provider;
    }

    public ISVNAuthenticationStorageOptions getAuthenticationStorageOptions() {
        return storageOptions;
    }

    public void setAuthenticationStorageOptions(ISVNAuthenticationStorageOptions options) {
        this.storageOptions = options == null ? ISVNAuthenticationStorageOptions.DEFAULT : options;
    }

    public void setRuntimeStorage(ISVNAuthenticationStorage storage) {
        this.runtimeStorage = storage;
    }

    public boolean isSSLPassphrasePromtSupported() {
        return storageOptions.isSSLPassphrasePromptSupported();
    }

    /**
     * Always null here, whereas the library's manager returns proxy settings when the
     * configuration directory's servers file names a proxy for the URL's host.
     */
    public ISVNProxyManager getProxyManager(SVNURL url) {
        return null;
    }

    public TrustManager getTrustManager(SVNURL url) {
        return null;
    }

    /** Run-time storage first, then the explicit credentials, then the provider. */
    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) {
        step = 0;
        previous = null;
        return getNextAuthentication(kind, realm, url);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) {
        SVNAuthentication result = null;
        if (step == 0) {
            step = 1;
            Object stored = runtimeStorage == null ? null : runtimeStorage.getData(kind, realm);
            result = stored instanceof SVNAuthentication ? (SVNAuthentication) stored : null;
        }
        if (result == null && step == 1) {
            step = 2;
            result = explicitAuthentication(kind, url);
        }
        if (result == null && provider != null && !storageOptions.isNonInteractive()) {
            result = provider.requestClientAuthentication(kind, url, realm, null, previous, storeAuth);
        }
        previous = result;
        return result;
    }

    @Nullable
    private SVNAuthentication explicitAuthentication(String kind, SVNURL url) {
        if (PASSWORD.equals(kind) && userName != null && password != null) {
            return new SVNPasswordAuthentication(userName, password, storeAuth, url, false);
        } else if (SSH.equals(kind) && userName != null && privateKey != null) {
            return new SVNSSHAuthentication(userName, privateKey, passphrase, -1, storeAuth, url, false);
        } else if (SSH.equals(kind) && userName != null && password != null) {
            return new SVNSSHAuthentication(userName, password, -1, storeAuth, url, false);
        } else if (USERNAME.equals(kind) && userName != null) {
            return new SVNUserNameAuthentication(userName, storeAuth, url, false);
        }
        return null;
    }

    /** Credentials that worked are kept in the run-time storage for the kind and realm. */
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) {
        // Accepted credentials go only to the run-time storage here, whereas the library's manager
        // also saves them to the configuration directory's credentials cache when storing is
        // allowed.
        if (accepted && runtimeStorage != null && authentication != null) {
            runtimeStorage.putData(kind, realm, authentication);
        }
    }

    public void acknowledgeTrustManager(TrustManager manager) {
    }

    public boolean isAuthenticationForced() {
        return false;
    }

    public int getReadTimeout(SVNRepository repository) {
        return 0;
    }

    public int getConnectTimeout(SVNRepository repository) {
        return 0;
    }
}
