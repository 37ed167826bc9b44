/*
 * Chooses how one mirror authenticates to a Subversion URL and keeps that choice as this factory's
 * authentication manager. With no credentials, or with cache credentials, the manager comes from
 * the parent factory, which works from the configuration directory picked by getCachePath.
 * Otherwise a fixed list of authentications is built from the credentials and wrapped with connect
 * and read timeouts. SSH keys and SSL certificates are written to temporary files because those
 * authentications are given files.
 */
package org.tmatesoft.subgit.stash.mirror.svn;

import com.bridge.core.lib.model.RepoLocation;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.TrileadAgentProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgCredentials;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.auth.AuthenticationOptions;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;
import org.tmatesoft.translator.auth.TimeoutAuthenticationManager;
import org.tmatesoft.translator.config.ResultCollector;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Authentication for one Subversion URL built from the mirror's {@link SgCredentials}: the
 * Subversion credentials cache, or a user name with a password (taken from the add-on's passwords
 * file when the credentials have none), an SSH key, the SSH agent or an SSL client certificate.
 */
public class SgAuthenticationManagerProvider extends SvnAuthenticationManagerFactory {

    /** Seconds to wait for a connection when the settings name none. */
    private static final long DEFAULT_CONNECT_TIMEOUT = 30;
    /** Seconds to wait for data when the settings name none. */
    private static final long DEFAULT_READ_TIMEOUT = 600;

    private final RepoLocation url;
    private final ISVNAuthenticationManager authenticationManager;

    public SgAuthenticationManagerProvider(@NotNull Logger log, @NotNull RepoLocation url, @Nullable File defaultCachePath,
                                           @NotNull File passwdPath, @Nullable File workingDir,
                                           @Nullable SgCredentials credentials,
                                           @Nullable Integer connectTimeout, @Nullable Integer readTimeout) throws TranslatorException, SVNException {
        // The cache path is computed inline twice because no statement may run before the super
        // call; the parent and its DefaultSVNOptions both get the directory from the same inputs.
        super(workingDir, new ResultCollector(), getCachePath(credentials, defaultCachePath), null,
                timeout(connectTimeout, DEFAULT_CONNECT_TIMEOUT), timeout(readTimeout, DEFAULT_READ_TIMEOUT), null,
                AuthenticationOptions.DEFAULT, new DefaultSVNOptions(getCachePath(credentials, defaultCachePath), true));
        this.url = url;
        // Cache users get the parent's manager, which draws on the Subversion credentials cache;
        // the other branch builds its entries from the credentials alone.
        if (credentials == null || credentials.isUseCache()) {
            this.authenticationManager = super.getAuthenticationManager();
        } else {
            List<SVNAuthentication> authentications = createAuthentications(log, url.getUrl(), credentials, passwdPath);
            // The list is wrapped so these connections keep the same connect and read timeouts
            // that were passed to the parent.
            this.authenticationManager = new TimeoutAuthenticationManager(
                    new BasicAuthenticationManager(authentications.toArray(new SVNAuthentication[authentications.size()])),
                    null, timeout(connectTimeout, DEFAULT_CONNECT_TIMEOUT), timeout(readTimeout, DEFAULT_READ_TIMEOUT));
        }
    }

    @NotNull
    public RepoLocation getUrl() {
        return url;
    }

    @Override
    public ISVNAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    private static long timeout(@Nullable Integer seconds, long defaultSeconds) {
        // Null or negative falls back to the default and zero is kept, so timeout(-1, 30) gives
        // 30, timeout(0, 30) gives 0 and timeout(45, 600) gives 45.
        return seconds != null && seconds >= 0 ? seconds : defaultSeconds;
    }

    /**
     * Cache credentials use their own configuration directory, or the default one when they name
     * none (as do missing credentials); other credentials use the default one for its options.
     */
    @NotNull
    private static File getCachePath(@Nullable SgCredentials credentials, @Nullable File defaultCachePath) {
        // Only cache credentials that name a directory of their own override the default; SSH
        // credentials with a cache path set still use the default directory.
        if (credentials != null && credentials.isUseCache() && credentials.getCachePath() != null) {
            return credentials.getCachePath();
        }
        return defaultCachePath != null ? defaultCachePath : SVNWCUtil.getDefaultConfigurationDirectory();
    }

    @NotNull
    private static List<SVNAuthentication> createAuthentications(@NotNull Logger log, @NotNull SVNURL svnUrl,
                                                                 @NotNull SgCredentials credentials,
                                                                 @NotNull File passwdPath) throws TranslatorException {
        List<SVNAuthentication> authentications = new ArrayList<SVNAuthentication>();
        String userName = credentials.getUserName();
        String password = credentials.getPassword() != null ? new String(credentials.getPassword()) : null;
        // A password stored with the credentials wins. The passwords file is read only when none
        // is stored, a user name is known and the file exists.
        if (password == null && userName != null && passwdPath.isFile()) {
            password = loadPassword(log, passwdPath, userName);
        }
        String passphrase = credentials.getPassphrase() != null ? new String(credentials.getPassphrase()) : null;

        // For SSH the entries go in this order: key file, SSH agent, then user name with password.
        // An SSH type with none of these adds no SSH entry.
        if (credentials.getType() == SgCredentials.Type.SSH) {
            if (credentials.getSshKeyValue() != null) {
                authentications.add(new SVNSSHAuthentication(userName,
                        writeSecretFile(credentials.getSshKeyValue()), passphrase, -1, false, svnUrl, false));
            }
            // The agent needs a user name. Any failure to reach it is logged at info level and the
            // agent is left out, and the other entries are still built.
            if (credentials.isUseSshAgent() && userName != null) {
                try {
                    TrileadAgentProxy proxy = new TrileadAgentProxy(ConnectorFactory.getDefault().createConnector());
                    authentications.add(new SVNSSHAuthentication(userName, proxy, svnUrl.getPort(), svnUrl, false));
                } catch (Throwable e) {
                    log.info("Failed to connect to SSH agent: " + e.getMessage(), e);
                }
            }
            if (password != null && userName != null) {
                authentications.add(new SVNSSHAuthentication(userName, password, -1, false, svnUrl, false));
            }
        } else if (credentials.getType() == SgCredentials.Type.SSL && credentials.getSslCertValue() != null) {
            // An SSL type adds a certificate entry only when certificate contents are set, with
            // the passphrase passed alongside them.
            authentications.add(new SVNSSLAuthentication(writeSecretFile(credentials.getSslCertValue()),
                    passphrase, false, svnUrl, false));
        }
        // This entry is added for every type, so SSH credentials with a password offer it both
        // over SSH and as a plain password. Without a user name and password the list can end up
        // empty.
        if (password != null && userName != null) {
            authentications.add(new SVNPasswordAuthentication(userName, password, false, svnUrl, false));
        }
        return authentications;
    }

    @Nullable
    private static String loadPassword(@NotNull Logger log, @NotNull File passwdPath, @NotNull String userName) {
        try {
            Map passwords = SvnAuthenticationManagerFactory.loadPasswordsFromFile(passwdPath);
            // Values are cast to char arrays. A read or cast that fails falls into the catch and
            // yields null, so the user gets no password entry.
            char[] password = (char[]) passwords.get(userName);
            return password != null ? new String(password) : null;
        } catch (Throwable e) {
            log.info("Failed to read passwords file '" + passwdPath + "': " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Writes a key or certificate to a temporary file readable by its owner only, deleted when the
     * JVM exits.
     */
    @NotNull
    private static File writeSecretFile(@NotNull byte[] contents) throws TranslatorException {
        try {
            // Each call makes a new file, so every provider built from the same credentials writes
            // its own copy, and these files are removed only when the JVM exits.
            File file = Files.createTempFile("svnmirror", ".key").toFile();
            file.deleteOnExit();
            // Read access is taken from everyone and given back to the owner before the contents
            // are written.
            file.setReadable(false, false);
            file.setReadable(true, true);
            Files.write(file.toPath(), contents);
            return file;
        } catch (IOException e) {
            throw TranslatorException.create(e, "Failed to write credentials file");
        }
    }
}
