/*
 * Builds SVNKit authentication managers for the configured Subversion location and rebuilds them
 * when the active user changes. fromRepositoryOptions turns the configured remotes into a
 * ResultCollector of per-remote credential lists, picks a Subversion config directory and an
 * external credential helper, and derives the timeouts. createAuthenticationManager merges those
 * credentials with answers from the helper process and puts the current user's entries first. It
 * wraps the result in a TimeoutAuthenticationManager, together with an SVNKit default manager when
 * a config directory exists. loadPasswordsFromFile and its scanning helpers parse a per-remote
 * passwords file of keys and values.
 */
package org.tmatesoft.translator.auth;

import com.bridge.core.lib.model.RepoLocation;
import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.TrileadAgentProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.tmatesoft.translator.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.config.CredentialsSource;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.ProcessCommand;
import org.tmatesoft.translator.config.ResultCollector;
import org.tmatesoft.translator.config.Section;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnAuthenticationManagerFactory {

    /**
     * Manager for currentUser. It is replaced on every user change and, while the collector has
     * entries, on every getAuthenticationManager call.
     */
    @Nullable
    private ISVNAuthenticationManager currentAuthenticationManager;
    @Nullable
    private String currentUser;
    @Nullable
    private final File subversionConfig;
    @Nullable
    private final ProcessCommand credentialsHelper;
    @Nullable
    private final File workingDirectory;
    @NotNull
    private final AuthenticationOptions authenticationOptions;
    /**
     * Location used as the URL for helper-supplied and option-key credentials, and as the source
     * of the URL's own user name.
     */
    @Nullable
    private final RepoLocation svnUrl;
    @NotNull
    private final ResultCollector credentialsProvider;
    private final long connectTimeout;
    private final long readTimeout;
    @Nullable
    private final ISVNTunnelProvider tunnelProvider;

    /**
     * Rejects a configuration that names a location but gives no way to log in: no remote
     * credentials, no config directory and no helper. A null locationOptions or an empty svn
     * option list selects every remote; otherwise only remotes whose names are listed are used.
     * With no location, no remote is read and no check fails.
     */
    @Nullable
    @SneakyThrows
    public static SvnAuthenticationManagerFactory fromRepositoryOptions(@Nullable File workingDirectory,
                                                                        @NotNull LaunchConfiguration config,
                                                                        @Nullable LocationOptions locationOptions,
                                                                        @NotNull AuthenticationOptions authenticationOptions) {
        File subversionConfig = null;
        ProcessCommand cmd = null;
        final RepoLocation location = config.getCredentials();
        // These two values become the connection timeout and the base read timeout passed to the
        // constructor.
        long cxnTime = config.getStartRevision();
        long readTime = config.getEndRevision();

        List<String> svnOptions = locationOptions == null ?
                Collections.<String>emptyList() : locationOptions.getSvnOptions();
        final ResultCollector factory = new ResultCollector();
        if (location != null) {

            for (Section remote : (List<Section>) config.getRemotes()) {
                if (svnOptions.isEmpty() || svnOptions.contains(remote.getName())) {
                    factory.add(createCredentialsProvider(location, remote));

                    // The first selected remote that has a working directory or the enabled flag
                    // fixes the config directory, and its working directory wins over the default
                    // one. Later remotes never replace it.
                    if (subversionConfig == null) {
                        if (remote.getWorkingDir() != null) {
                            subversionConfig = remote.getWorkingDir();
                        } else if (remote.isEnabled()) {
                            subversionConfig = SVNWCUtil.getDefaultConfigurationDirectory();
                        }
                    }

                    // The first non-null mapper among the selected remotes becomes the credential
                    // helper command.
                    if (cmd == null) {
                        cmd = remote.getMapper();
                    }
                }
            }
        }

        boolean commonAuthExist = !factory.getAll().isEmpty();
        // only throw an exception for svn if no common creds exist, and we do not support direct login via credentials cache
        if (!commonAuthExist && location != null && subversionConfig == null && cmd == null) {
            throw TranslatorError.create("At least one Subversion credentials must be specified in configuration file.");
        }

        // An invalid helper path is fatal only when it is the sole way to log in. Otherwise it is
        // logged, and askCredentialsHelper skips the helper because it checks isPathValid again.
        if (cmd != null && !cmd.isPathValid()) {
            // only throw an exception for svn if no common creds exist, and we do not support direct login via credentials cache
            if (!commonAuthExist && subversionConfig == null) {
                throw TranslatorError.create("auth.credentialHelper value must be an executable file.");
            } else {
                AppLogger.getLogger().info("auth.credentialHelper '%s' is not an exectuable file", cmd);
            }
        }

        if (subversionConfig != null) {
            AppLogger.getLogger().info("Using Subversion configuration and credentials cache at: " + subversionConfig);
        }

        long timeout = readTime;
        // The read timeout is raised only for '+ssh' protocols. With readTime 30 and an SSH
        // timeout of 15, the difference is 15, so the timeout becomes 35. With readTime 60 it
        // stays 60, and a negative SSH timeout leaves readTime unchanged.
        if (isSSHConnection(location)) {
            long timeoutSeconds = config.getTimeoutSeconds();
            if (timeoutSeconds >= 0 && (readTime - timeoutSeconds < 20)) {
                // keep the read timeout at least 20 seconds above the SSH timeout
                timeout = timeoutSeconds + 20;
            } else {
                // if disabled or timeout is mode than enough
                timeout = readTime;
            }
        }

        // The options built from the config directory are passed on as the tunnel provider.
        // Without a config directory the factory has none.
        DefaultSVNOptions options = null;
        if (subversionConfig != null) {
            options = new DefaultSVNOptions(subversionConfig, true);
        }

        return new SvnAuthenticationManagerFactory(workingDirectory,
                factory, subversionConfig, cmd, cxnTime, timeout, location,
                authenticationOptions, options);
    }

    /**
     * Null-safe; true for protocols such as svn+ssh whose name ends in '+ssh'.
     */
    private static boolean isSSHConnection(RepoLocation location) {
        return location != null && location.getProtocol().endsWith("+ssh");
    }

    @SneakyThrows
    private static CredentialsSource createCredentialsProvider(@NotNull RepoLocation credentialsOptions, Section remote) {
        List<SVNAuthentication> authentications = new ArrayList<SVNAuthentication>();
        List<SVNAuthentication> sshAuths = new ArrayList<SVNAuthentication>();
        SVNURL svnUrl = credentialsOptions.getSVNURL();
        String username = remote.getEmail() == null ? credentialsOptions.getUserName() : remote.getEmail();
        // A configured password becomes both a plain password and an SSH password credential. No
        // credential is made without a user name.
        if (remote.getPassword() != null && username != null) {
            authentications.add(new SVNPasswordAuthentication(username,
                                                              new String(remote.getPassword()),
                                                              false,
                                                              svnUrl,
                                                              false));
            authentications.add(new SVNSSHAuthentication(username,
                                                         new String(remote.getPassword()),
                                                         -1,
                                                         false,
                                                         svnUrl,
                                                         false));
        }

        // every user of the remote's passwords file, offered the same two ways
        if (remote.getRepositoryRoot() != null) {
            // A passwords file that does not exist adds nothing, because loadPasswordsFromFile
            // then returns an empty map.
            for (Map.Entry<String, char[]> entry : ((Map<String, char[]>) loadPasswordsFromFile(remote.getRepositoryRoot())).entrySet()) {
                authentications.add(new SVNPasswordAuthentication(entry.getKey(), new String(entry.getValue()), false, svnUrl, false));
                authentications.add(new SVNSSHAuthentication(entry.getKey(), new String(entry.getValue()), -1, false, svnUrl, false));
            }
        }

        // The client certificate goes into the second list with the SSH credentials, not into the
        // password list.
        if (remote.getCertFile() != null) {
            String password = remote.getCertPassword() != null ? new String(remote.getCertPassword()) : null;
            sshAuths.add(new SVNSSLAuthentication(remote.getCertFile(), password, false, svnUrl, false));
        }

        // Key and agent credentials are added only for '+ssh' locations. A key file without a user
        // name is a configuration error.
        if (isSSHConnection(credentialsOptions)) {
            if (remote.getKeyFile() != null) {
                if (username == null) {
                    throw TranslatorError.create("Username must be specified in configuration file when using SSH private key for authentication.");
                }
                String password = remote.getKeyPassword() != null ? new String(remote.getKeyPassword()) : null;
                sshAuths.add(new SVNSSHAuthentication(username, remote.getKeyFile(), password, -1, false, svnUrl, false));
            }

            // A missing user name is tolerated only when the remote is enabled. With a user name,
            // an SSH agent credential is tried; any failure creating the connector or proxy is
            // logged, and the remote keeps its other credentials.
            if (username == null && !remote.isEnabled()) {
                throw TranslatorError.create("Username must be specified in configuration file for '" + credentialsOptions.getProtocol() + "' connection.");
            } else if (username != null) {
                try {
                    Connector connector = ConnectorFactory.getDefault().createConnector();
                    TrileadAgentProxy proxy = new TrileadAgentProxy(connector);
                    sshAuths.add(new SVNSSHAuthentication(username, proxy, credentialsOptions.getPort(), credentialsOptions.getSVNURL(), false));
                } catch (AgentProxyException authProxyError) {
                    AppLogger.getLogger().info(authProxyError, "Failed to create SSH agent connector '" + authProxyError.getMessage() + "'");
                } catch (Throwable authProxyError) {
                    AppLogger.getLogger().info(authProxyError, "Failed to initialize SSH agent connector '" + authProxyError.getMessage() + "'");
                }
            }
        }

        return new CredentialsSource(authentications, remote.getMapper(), sshAuths, credentialsOptions);
    }

    public SvnAuthenticationManagerFactory(@Nullable File workingDirectory,
                                           @NotNull ResultCollector credentialsFactory,
                                           @Nullable File subversionConfig,
                                           @Nullable ProcessCommand credentialsHelper,
                                           long connectionTimeout,
                                           long readTimeout,
                                           @Nullable RepoLocation svnUrl,
                                           @NotNull AuthenticationOptions authenticationOptions,
                                           @Nullable ISVNTunnelProvider tunnelProvider) {
        this.credentialsProvider = credentialsFactory;
        this.connectTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.svnUrl = svnUrl;
        this.authenticationOptions = authenticationOptions;
        this.currentUser = null;
        this.subversionConfig = subversionConfig;
        this.credentialsHelper = credentialsHelper;
        this.workingDirectory = workingDirectory;
        // This runs after every field it reads has been assigned; tunnelProvider is set
        // afterwards, which works because createAuthenticationManager never reads it. The call
        // already runs the credential helper for the URL's user, the options' user and no user.
        this.currentAuthenticationManager = createAuthenticationManager(null);
        this.tunnelProvider = tunnelProvider;
    }

    /**
     * Returns false and keeps the current manager when the user is unchanged, including null to
     * null. Otherwise it rebuilds the manager, which runs the helper again, and returns true.
     */
    public boolean setCurrentUser(@Nullable String currentUser) {
        if (CompareUtils.areEqual(currentUser, this.currentUser)) {
            return false;
        }
        this.currentUser = currentUser;
        this.currentAuthenticationManager = createAuthenticationManager(currentUser);
        return true;
    }

    public boolean setCurrentUserToDefault() {
        return false;
    }

    @Nullable
    public ISVNAuthenticationManager getAuthenticationManager() {
        // While the collector reports any credentials, every call rebuilds the manager and reruns
        // the helper process. Otherwise the manager from the last user change is returned.
        if (credentialsProvider.hasAny()) {
            currentAuthenticationManager = createAuthenticationManager(currentUser);            
        }
        return currentAuthenticationManager;
    }

    private long getConnectTimeout() {
        return this.connectTimeout;
    }

    private long getReadTimeout() {
        return this.readTimeout;
    }

    @Nullable
    private ISVNAuthenticationManager createAuthenticationManager(@Nullable String userName) {
        // User-name-only credential for the requested user. It is inserted at index 0 after
        // sorting, so it comes ahead of everything else.
        SVNUserNameAuthentication authentication = userName != null ?
                 new SVNUserNameAuthentication(userName, false, null, false) : null;

        // List order: collector credentials, then helper answers, reordered so entries for
        // userName lead, then the options' key credential appended last.
        List<SVNAuthentication> auth = new ArrayList<SVNAuthentication>(this.credentialsProvider.getAll());
        auth.addAll(getAuthenticationsFromCredentialsHelper(userName));        

        if (userName != null) {
            sortAuthenticationsToStartWith(userName, auth);
            auth.add(0, authentication);
        }

        // The options' private key becomes an SSL client credential only when a location URL is
        // known.
        if (getAuthenticationOptions().getPrivateKeyFile() != null && svnUrl != null) {
            auth.add(new SVNSSLAuthentication(getAuthenticationOptions().getPrivateKeyFile(),
                    getAuthenticationOptions().getPassphrase(),
                    false, svnUrl.getSVNURL(), false));
        }

        BasicAuthenticationManager optionsSpecific = new BasicAuthenticationManager(
                auth.toArray(new SVNAuthentication[auth.size()]));

        if (subversionConfig != null) {

            // With a config directory, SVNKit's default manager is also built from that directory,
            // seeded with the user name, password, key and passphrase from the options.
            DefaultSVNAuthenticationManager manager = (DefaultSVNAuthenticationManager) SVNWCUtil.createDefaultAuthenticationManager(
                    subversionConfig, getAuthenticationOptions().getUserName(), getAuthenticationOptions().getPassword(),
                    getAuthenticationOptions().getPrivateKeyFile(), getAuthenticationOptions().getPassphrase(), false);

            // With storage enabled, one AuthenticationProvider serves both as the store handler,
            // behind the caching wrapper over the options' shared maps, and as the manager's
            // provider. With storage disabled, the non-interactive options are installed instead.
            if (!getAuthenticationOptions().isStorageDisabled()) {

                final  AuthenticationProvider provider = new AuthenticationProvider(authenticationOptions.isNonInteractive());

                CachingAuthStoreHandler handler = new CachingAuthStoreHandler(provider,
                        getAuthenticationOptions().getPlainTextPasswords(), getAuthenticationOptions().getPlainTextPassphrases());

                manager.setAuthenticationStorageOptions(new HandlerStorageOptions(handler));
                manager.setAuthenticationProvider(provider);
            } else {
                manager.setAuthenticationStorageOptions(new NonInteractiveStorageOptions());
            }

            if (getAuthenticationOptions().getRuntimeStorage() != null) {
                manager.setRuntimeStorage(getAuthenticationOptions().getRuntimeStorage());
            }

            // Both managers get the same connect and read timeouts. Without a config directory,
            // only the explicit credential list is wrapped.
            return new TimeoutAuthenticationManager(optionsSpecific, manager, getConnectTimeout(), getReadTimeout());
        } else {
            return new TimeoutAuthenticationManager(optionsSpecific, null, getConnectTimeout(), getReadTimeout());
        }
    }

    /**
     * Asks the helper up to four times, in this order: for userName, for the location URL's user,
     * for the options' user, and with no user. Each usable answer adds one password credential, so
     * the same account can appear more than once. With no location, only the first and third calls
     * can happen, and no URL is sent.
     */
    private List getAuthenticationsFromCredentialsHelper(String userName) {
        List auth = new ArrayList();
        if (userName != null) {            
            SVNAuthentication credentials = askCredentialsHelper(svnUrl, userName);
            if (credentials != null) {
                auth.add(credentials);
            }
        }

        if (svnUrl != null && svnUrl.getUserName() != null) {
            SVNAuthentication credentials = askCredentialsHelper(svnUrl, svnUrl.getUserName());
            if (credentials != null) {
                auth.add(credentials);
            }
        }

        if (authenticationOptions.getUserName() != null) {                        
            SVNAuthentication credentials = askCredentialsHelper(svnUrl, authenticationOptions.getUserName());
            if (credentials != null) {
                auth.add(credentials);
            }
        }

        if (svnUrl != null) {            
            SVNAuthentication credentials = askCredentialsHelper(svnUrl, null);
            if (credentials != null) {
                auth.add(credentials);
            }
        }
        return auth;
    }

    /**
     * Returns null without running anything when no helper is configured or its path is invalid.
     */
    private SVNAuthentication askCredentialsHelper(@Nullable RepoLocation svnUrl, @Nullable String userName) {
        if (credentialsHelper == null || !credentialsHelper.isPathValid()) {
            return null;
        }

        // The helper input is key=value lines: url, protocol and path when a location is known,
        // then username when one is given. Each line ends with the platform line separator.
        StringBuilder builder = new StringBuilder();
        if (svnUrl != null) {
            builder.append("url=").append(svnUrl.toString())
                    .append(FileUtils.lineSeparator())
                    .append("protocol=").append(svnUrl.getProtocol())
                    .append(FileUtils.lineSeparator())
                    .append("path=").append(svnUrl.getPath())
                    .append(FileUtils.lineSeparator());
        }
        if (userName != null) {
            builder.append("username=").append(userName)
                    .append(FileUtils.lineSeparator());
        }

        AppLogger.getLogger().info("Calling '%s' '%s' for credentials.",
                credentialsHelper.getPath(), credentialsHelper.getArguments());
        AppLogger.getLogger().info("username=%s; url=%s", userName, svnUrl);
        // The input text goes to the helper's standard input as UTF-8, and the helper runs in
        // workingDirectory with no extra environment variables.
        String stdOut = PlatformEnvironment.runCommandForOutput(credentialsHelper.getPath(), credentialsHelper.getArguments(),
                builder.toString(), "UTF-8", Collections.<String, String>emptyMap(), workingDirectory);
        // A null output means the helper run failed, and no credential is produced.
        if (stdOut == null) {
            AppLogger.getLogger().info("Credential helper failed.");
            return null;
        }

        String resUsername = null;
        String resPassword = null;

        // Output is split on CR or LF, and each line splits at its first '=', so 'password=a=b'
        // gives 'a=b'. Blank pieces from CRLF endings and unknown keys are ignored, and a repeated
        // key keeps its last value.
        String[] credentials = stdOut.split("[\r\n]");
        for (String elem : credentials) {
            String[] entry = elem.split("=", 2);
            if (entry.length == 2 && "username".equals(entry[0])) {
                resUsername = entry[1];
            } else if (entry.length == 2 && "password".equals(entry[0])) {
                resPassword = entry[1];
            }
        }

        SVNURL url = null;
        if (svnUrl != null) {
            // A URL that fails to parse is logged, and the credential is still returned with a
            // null URL.
            try {
                url = SVNURL.parseURIEncoded(svnUrl.toString());
            } catch (SVNException unableToParseUrl) {
                AppLogger.getLogger().info(unableToParseUrl);
            }
        }

        // Both fields are required; an answer with only one of them is dropped.
        if (resUsername == null || resPassword == null) {
            AppLogger.getLogger().info("Credential helper did not provide username and password.");
            return null;
        }
        AppLogger.getLogger().info("Credential helper did provide username and password.");
        return new SVNPasswordAuthentication(resUsername, resPassword, false, url, false);
    }

    /**
     * Moves every entry whose user name equals username to the front, in place. i scans forward
     * for non-matching entries and j scans back for matching ones to swap in; neither group keeps
     * its original order. Example with user A: [B, A, C, A] swaps indexes 0 and 3 to give [A, A,
     * C, B], then at i=2 the pointers meet and the loop stops.
     */
    private static void sortAuthenticationsToStartWith(@NotNull String username, @NotNull List infos) {
        int j = infos.size() - 1;
        for (int i = 0; i < infos.size(); i++) {
            SVNAuthentication info = (SVNAuthentication) infos.get(i);
            if (!CompareUtils.areEqual(info.getUserName(), username)) {
                SVNAuthentication other = null;
                while (j > i) {
                    other = (SVNAuthentication) infos.get(j);
                    if (!CompareUtils.areEqual(other.getUserName(), username)) {
                        other = null;
                        j--;
                    } else {
                        break;
                    }
                }
                // j reaching i means no matching entry remains after i, so the partition is
                // complete.
                if (j == i) {
                    break;
                }
                info = (SVNAuthentication) infos.get(i);
                infos.set(i, other);
                infos.set(j--, info);
            }
        }
    }

    /**
     * Parses a passwords file into a map from user name to password characters. Each line holds a
     * key, a run of spaces or tabs, then the value up to the line end. Lines starting with '#' or
     * ';', blank lines and lines with a key but no value are skipped, and a later duplicate key
     * replaces an earlier one. A missing file gives an empty map; other read errors are wrapped
     * and thrown.
     */
    @NotNull
    @SneakyThrows
    public static Map loadPasswordsFromFile(@NotNull File passwordsFile) {
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        StringBuffer buffer = new StringBuffer();
        char[] readBuffer = new char[1024];
        Map map = new HashMap();
        try {
            reader = new InputStreamReader(new FileInputStream(passwordsFile), "UTF-8");
            bufferedReader = new BufferedReader(reader);
            int read = 0;
            while ((read = bufferedReader.read(readBuffer)) >= 0) {
                buffer.append(readBuffer, 0, read);
            }
        } catch (FileNotFoundException e1) {
            return map;
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            FileUtils.closeQuietly(bufferedReader);
            FileUtils.closeQuietly(reader);
        }
        StringBuilder builder = new StringBuilder();
        // i becomes -1 once the text is used up; continue re-tests the loop condition, which then
        // ends the loop.
        for (int i = 0; i >= 0;) {
            i = skipWhiteSpace(buffer, i);
            if (i < 0) {
                continue;
            }
            char ch = buffer.charAt(i);
            if (ch == '#' || ch == ';' || ch == '\r' || ch == '\n') {
                i = lookupNewLine(buffer, i);
                continue;
            }
            // index2 is the first character of the value. For 'alice  s3cret ', index2 is 7, the
            // key substring(0, 6) is 'alice ' trimmed to 'alice', and the value is 's3cret' once
            // the trailing space is cut.
            int index2 = lookupNonWhiteSpace(buffer, i);
            // A key at the very end of the text with no value stops parsing.
            if (index2 < 0) {
                break;
            }
            ch = buffer.charAt(index2);
            if (ch == '\r' || ch == '\n') {
                i = lookupNewLine(buffer, index2);
                continue;
            }
            // The character just before index2 is always a space or tab, so dropping it loses
            // nothing of the key.
            String key = buffer.substring(i, index2 - 1);
            builder.delete(0, builder.length());
            for (; index2 < buffer.length(); index2++) {
                ch = buffer.charAt(index2);
                if (ch == '\r' || ch == '\n') {
                    break;
                }
                builder.append(ch);
            }
            // The value starts at a non-blank character, so this loop never empties the builder
            // and charAt stays in range.
            while (Character.isWhitespace(builder.charAt(builder.length() - 1))) {
                builder.delete(builder.length() - 1, builder.length());
            }
            char[] password = new char[builder.length()];
            builder.getChars(0, builder.length(), password, 0);
            map.put(key.trim(), password);
            i = lookupNewLine(buffer, index2);
        }
        return map;
    }

    /**
     * Advances past the rest of the current line and every CR or LF after it. Returns the first
     * character of the next non-empty line, or -1 at the end of the text.
     */
    private static int lookupNewLine(StringBuffer buffer, int k) {
        boolean hasNewLine = false;
        while (k < buffer.length()) {
            char c = buffer.charAt(k);
            if (c == '\r' || c == '\n') {
                hasNewLine = true;
            } else if (hasNewLine) {
                break;
            }
            k++;
        }
        if (k < buffer.length()) {
            return k;
        }
        return -1;
    }

    /**
     * Returns the first non-blank character after a run of spaces or tabs, or the position of a CR
     * or LF met first, or -1 if the text ends first.
     */
    private static int lookupNonWhiteSpace(StringBuffer buffer, int k) {
        boolean hasWS = false;
        while (k < buffer.length()) {
            char c = buffer.charAt(k);
            if (c == '\r' || c == '\n') {
                return k;
            }
            if (c == ' ' || c == '\t') {
                hasWS = true;
            } else if (hasWS) {
                break;
            }
            k++;
        }
        if (k < buffer.length()) {
            return k;
        }
        return -1;
    }

    /**
     * Returns the first index at or after k that is not a space or tab, or -1 when none remains.
     */
    private static int skipWhiteSpace(StringBuffer buffer, int k) {
        while (k < buffer.length()) {
            char c = buffer.charAt(k);
            if (c != ' ' && c != '\t') {
                break;
            }
            k++;
        }
        if (k < buffer.length()) {
            return k;
        }
        return -1;
    }

    private AuthenticationOptions getAuthenticationOptions() {
        return authenticationOptions;
    }

    @Nullable
    public ISVNTunnelProvider getTunnelProvider() {
        return tunnelProvider;
    }
}
