// Stands in for the SVN library's class SVNRepository.
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.util.SVNLogType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A session with a repository at a location (URL). Every call runs the Subversion command-line
 * tools (svn, svnmucc; svnlook and svnadmin for local repositories) with the session's
 * credentials. Paths are relative to the location; a path starting with '/' is relative to the
 * repository root. A negative revision means the latest one.
 */
public class SVNRepository {

    public static final long INVALID_REVISION = -1;

    private SVNURL location;
    private SVNURL repositoryRoot;
    private String repositoryUUID;
    private ISVNAuthenticationManager authenticationManager;
    /**
     * Read only as a place to find a config directory; svn+xxx tunnels are started by the svn tool
     * from the SVN_SSH variable set in addCredentials, not through this provider as in SVNKit.
     */
    private ISVNTunnelProvider tunnelProvider;
    private ISVNCanceller canceller;

    protected SVNRepository(@NotNull SVNURL location) {
        this.location = location;
    }

    @NotNull
    public SVNURL getLocation() {
        return location;
    }

    /** Moves the session; the root and UUID are kept when the new location is in the same repository. */
    public void setLocation(@NotNull SVNURL url, boolean forceReconnect) {
        if (forceReconnect || repositoryRoot == null || !SVNPathUtil.isAncestor(repositoryRoot.toDecodedString(), url.toDecodedString())) {
            repositoryRoot = null;
            repositoryUUID = null;
        }
        location = url;
    }

    public ISVNAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public void setAuthenticationManager(ISVNAuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public ISVNTunnelProvider getTunnelProvider() {
        return tunnelProvider;
    }

    public void setTunnelProvider(ISVNTunnelProvider tunnelProvider) {
        this.tunnelProvider = tunnelProvider;
    }

    public ISVNCanceller getCanceller() {
        return canceller;
    }

    public void setCanceller(ISVNCanceller canceller) {
        this.canceller = canceller;
    }

    /** Nothing stays open between calls, so there is nothing to close. */
    public void closeSession() {
    }

    /** Fails when the location cannot be reached with the session's credentials. */
    public void testConnection() throws SVNException {
        getRepositoryRoot(true);
    }

    @NotNull
    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        // Unlike SVNKit, where getRepositoryRoot(false) returns null until the session has
        // connected, this stub reads the repository info whenever the root is unknown. With
        // forceConnection it reads the info again even when the root is already known.
        if (repositoryRoot == null || forceConnection) {
            readRepositoryInfo();
        }
        return repositoryRoot;
    }

    @NotNull
    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        if (repositoryUUID == null || forceConnection) {
            readRepositoryInfo();
        }
        return repositoryUUID;
    }

    /** Reads root and UUID from the location, or from the nearest parent that exists. */
    private void readRepositoryInfo() throws SVNException {
        SVNURL url = location;
        while (true) {
            try {
                Element entry = infoEntry(url.toString() + "@HEAD");
                repositoryRoot = SVNURL.parseURIEncoded(SVNCommandLine.childText(entry, "root"));
                repositoryUUID = SVNCommandLine.childText(entry, "uuid");
                return;
            } catch (SVNException e) {
                SVNURL parent = url.removePathTail();
                if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND || parent.equals(url)) {
                    throw e;
                }
                url = parent;
            }
        }
    }

    public long getLatestRevision() throws SVNException {
        File local = getLocalRepositoryDirectory();
        if (local != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            check(SVNCommandLine.run(command("svnlook", "youngest", local.getPath()), null, out, null));
            return Long.parseLong(out.toString().trim());
        }
        Element entry = infoEntry(getRepositoryRoot(false).toString() + "@HEAD");
        return Long.parseLong(entry.getAttribute("revision"));
    }

    /** The node at the path, or null when there is none at that revision. */
    @Nullable
    public SVNDirEntry info(String path, long revision) throws SVNException {
        SVNURL url = getURL(path);
        Element entry;
        try {
            entry = infoEntry(url + "@" + revisionName(revision));
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                return null;
            }
            throw e;
        }
        String size = entry.getAttribute("size");
        return createEntry(url, SVNPathUtil.tail(url.getPath()), entry.getAttribute("kind"),
                size.isEmpty() ? 0 : Long.parseLong(size), entry);
    }

    @NotNull
    public SVNNodeKind checkPath(String path, long revision) throws SVNException {
        SVNDirEntry entry = info(path, revision);
        return entry == null ? SVNNodeKind.NONE : entry.getKind();
    }

    /** Lists the directory into the handler and returns the revision listed. */
    public long getDir(String path, long revision, @Nullable SVNProperties properties, int entryFields,
                       @Nullable ISVNDirEntryHandler handler) throws SVNException {
        // In this stub entryFields is never read, so every entry gets its kind, size and
        // last-commit data from svn list. SVNKit fills in only the fields that are asked for.
        long listed = revision < 0 ? getLatestRevision() : revision;
        SVNURL url = getURL(path);
        Document document = runXml(command("svn", "list", "--xml", url + "@" + listed));
        NodeList entries = document.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            checkCancelled();
            Element entry = (Element) entries.item(i);
            String name = SVNCommandLine.childText(entry, "name");
            String size = SVNCommandLine.childText(entry, "size");
            SVNDirEntry dirEntry = createEntry(url.appendPath(name, false), name, entry.getAttribute("kind"),
                    size == null ? 0 : Long.parseLong(size.trim()), entry);
            if (handler != null) {
                handler.handleDirEntry(dirEntry);
            }
        }
        if (properties != null) {
            readNodeProperties(url, listed, properties);
        }
        return listed;
    }

    /** Lists the directory into the collection (a new one when null) and returns it. */
    @NotNull
    public Collection getDir(String path, long revision, @Nullable SVNProperties properties,
                             @Nullable Collection dirEntries) throws SVNException {
        final Collection result = dirEntries != null ? dirEntries : new ArrayList();
        getDir(path, revision, properties, SVNDirEntry.DIRENT_KIND, new ISVNDirEntryHandler() {
            public void handleDirEntry(SVNDirEntry dirEntry) {
                result.add(dirEntry);
            }
        });
        return result;
    }

    /**
     * Returns the node at the path and, when it is a directory, adds its entries to the
     * collection. Throws FS_NOT_FOUND when there is no node.
     */
    @NotNull
    public SVNDirEntry getDir(String path, long revision, boolean includeCommitMessages, @Nullable Collection entries) throws SVNException {
        // In this stub includeCommitMessages is never read, so entries never carry a commit
        // message. SVNKit fills commit messages in when it is true.
        long listed = revision < 0 ? getLatestRevision() : revision;
        SVNDirEntry self = info(path, listed);
        if (self == null) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND,
                    "Path '" + path + "' not found in revision " + listed), SVNLogType.NETWORK);
        }
        if (self.getKind() == SVNNodeKind.DIR && entries != null) {
            getDir(path, listed, null, entries);
        }
        return self;
    }

    /** Writes the file's text to contents (when not null), its properties to properties, and returns the revision read. */
    public long getFile(String path, long revision, @Nullable SVNProperties properties, @Nullable OutputStream contents) throws SVNException {
        long read = revision < 0 ? getLatestRevision() : revision;
        SVNURL url = getURL(path);
        if (contents != null) {
            runClient(command("svn", "cat", "--ignore-keywords", url + "@" + read), contents, null);
        }
        if (properties != null) {
            readNodeProperties(url, read, properties);
        }
        return read;
    }

    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode,
                    long limit, ISVNLogEntryHandler handler) throws SVNException {
        return log(targetPaths, startRevision, endRevision, changedPath, strictNode, limit, false, null, handler);
    }

    /** Collects the log entries into the collection (a new one when null) and returns it. */
    @NotNull
    public Collection log(String[] targetPaths, @Nullable Collection entries, long startRevision, long endRevision,
                          boolean changedPath, boolean strictNode) throws SVNException {
        final Collection result = entries != null ? entries : new ArrayList();
        log(targetPaths, startRevision, endRevision, changedPath, strictNode, 0, false, null, new ISVNLogEntryHandler() {
            public void handleLogEntry(SVNLogEntry logEntry) {
                result.add(logEntry);
            }
        });
        return result;
    }

    /**
     * Sends the revisions from start to end (either order) that changed the target paths to the
     * handler, at most limit of them when limit is positive, and returns how many were sent.
     * Revision properties are those named, or all when the names are null. Merged revisions are
     * not included.
     */
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode,
                    long limit, boolean includeMergedRevisions, @Nullable String[] revisionProperties,
                    final ISVNLogEntryHandler handler) throws SVNException {
        // In this stub includeMergedRevisions is never read. SVNKit reports merged revisions to
        // the handler when it is true.
        String start = revisionName(startRevision);
        String end = revisionName(endRevision);
        String peg = startRevision < 0 || endRevision < 0 ? "HEAD" : Long.toString(Math.max(startRevision, endRevision));
        List<String> command = command("svn", "log", "--xml", "-r", start + ":" + end);
        if (changedPath) {
            command.add("-v");
        }
        if (strictNode) {
            command.add("--stop-on-copy");
        }
        if (limit > 0) {
            command.add("--limit");
            command.add(Long.toString(limit));
        }
        if (revisionProperties == null) {
            command.add("--with-all-revprops");
        } else if (revisionProperties.length == 0) {
            command.add("--with-no-revprops");
        } else {
            for (String name : revisionProperties) {
                command.add("--with-revprop");
                command.add(name);
            }
        }
        String[] targets = targetPaths == null || targetPaths.length == 0 ? new String[]{""} : targetPaths;
        if (targets.length == 1) {
            command.add(getURL(targets[0]) + "@" + peg);
        } else {
            command.add(location + "@" + peg);
            for (String target : targets) {
                command.add(target.startsWith("/") ? target.substring(1) : target);
            }
        }
        LogReader reader = new LogReader(handler, changedPath);
        runClient(command, null, reader);
        return reader.count;
    }

    @NotNull
    public SVNProperties getRevisionProperties(long revision, @Nullable SVNProperties properties) throws SVNException {
        SVNProperties result = properties != null ? properties : new SVNProperties();
        Document document = runXml(command("svn", "proplist", "--xml", "-v", "--revprop",
                "-r", revisionName(revision), getRepositoryRoot(false).toString()));
        SVNCommandLine.readProperties(document.getDocumentElement(), result);
        return result;
    }

    @Nullable
    public SVNPropertyValue getRevisionPropertyValue(long revision, String propertyName) throws SVNException {
        return getRevisionProperties(revision, null).getSVNPropertyValue(propertyName);
    }

    /**
     * Sets (or with a null value deletes) a revision property. Local repositories are changed with
     * svnadmin, which runs the revprop hooks only when hooks are enabled; remote ones need the
     * server's pre-revprop-change hook to allow the change.
     */
    public void setRevisionPropertyValue(long revision, String propertyName, @Nullable SVNPropertyValue propertyValue) throws SVNException {
        String rev = Long.toString(revision < 0 ? getLatestRevision() : revision);
        File local = getLocalRepositoryDirectory();
        File valueFile = null;
        try {
            List<String> command;
            if (propertyValue != null) {
                valueFile = writeTemporaryFile(propertyValue.getBytes());
            }
            if (local != null) {
                command = command("svnadmin", propertyValue != null ? "setrevprop" : "delrevprop", local.getPath(), "-r", rev, propertyName);
                if (valueFile != null) {
                    command.add(valueFile.getPath());
                }
                if (isHooksEnabled()) {
                    command.add("--use-pre-revprop-change-hook");
                    command.add("--use-post-revprop-change-hook");
                }
                check(SVNCommandLine.run(command, null, null, null));
            } else {
                command = propertyValue != null
                        ? command("svn", "propset", "--revprop", "-r", rev, propertyName, "-F", valueFile.getPath())
                        : command("svn", "propdel", "--revprop", "-r", rev, propertyName);
                command.add(getRepositoryRoot(false).toString());
                runClient(command, null, null);
            }
        } finally {
            SVNFileUtil.deleteAll(valueFile, true);
        }
    }

    /**
     * An editor whose calls become one new revision with the log message and the given revision
     * properties (svn:author sets the author of commits to local repositories).
     */
    @NotNull
    public ISVNEditor getCommitEditor(String logMessage, @Nullable SVNProperties revisionProperties) throws SVNException {
        return new SVNCommitEditor(this, logMessage, revisionProperties);
    }

    /** The repository directory for file:// sessions, or null for remote ones. */
    @Nullable
    protected File getLocalRepositoryDirectory() {
        return null;
    }

    /** Whether repository hooks run on commits and revision property changes of local repositories. */
    protected boolean isHooksEnabled() {
        return true;
    }

    /** The URL of a path: relative to the location, or to the root when it starts with '/'. */
    @NotNull
    SVNURL getURL(String path) throws SVNException {
        if (path == null || path.isEmpty()) {
            return location;
        }
        return path.startsWith("/") ? getRepositoryRoot(false).appendPath(path, false) : location.appendPath(path, false);
    }

    /** The location's path relative to the repository root, without leading '/'. */
    @NotNull
    String getLocationPath() throws SVNException {
        String root = getRepositoryRoot(false).getPath();
        String path = location.getPath().substring(Math.min(root.length(), location.getPath().length()));
        return path.startsWith("/") ? path.substring(1) : path;
    }

    static String revisionName(long revision) {
        return revision < 0 ? "HEAD" : Long.toString(revision);
    }

    void checkCancelled() throws SVNException {
        if (canceller != null) {
            canceller.checkCancelled();
        }
    }

    @NotNull
    static List<String> command(String... words) {
        List<String> command = new ArrayList<String>();
        for (String word : words) {
            command.add(word);
        }
        return command;
    }

    @NotNull
    static File writeTemporaryFile(byte[] contents) throws SVNException {
        try {
            File file = File.createTempFile("svn", ".tmp");
            Files.write(file.toPath(), contents);
            return file;
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }

    /** Throws the tool's error when it failed. */
    static void check(SVNCommandLine.Result result) throws SVNException {
        if (!result.isOk()) {
            SVNErrorManager.error(SVNCommandLine.toError(result.errors), SVNLogType.NETWORK);
        }
    }

    @NotNull
    private Element infoEntry(String target) throws SVNException {
        Document document = runXml(command("svn", "info", "--xml", target));
        NodeList entries = document.getElementsByTagName("entry");
        if (entries.getLength() == 0) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND, "'" + target + "' not found"), SVNLogType.NETWORK);
        }
        return (Element) entries.item(0);
    }

    @NotNull
    private static SVNDirEntry createEntry(SVNURL url, String name, String kind, long size, Element entry) {
        Element commit = (Element) entry.getElementsByTagName("commit").item(0);
        long revision = commit == null || commit.getAttribute("revision").isEmpty() ? -1 : Long.parseLong(commit.getAttribute("revision"));
        String author = commit == null ? null : SVNCommandLine.childText(commit, "author");
        String date = commit == null ? null : SVNCommandLine.childText(commit, "date");
        return new SVNDirEntry(url, name, SVNNodeKind.parseKind(kind), size, revision, author, date == null ? null : SVNDate.parseDate(date));
    }

    private void readNodeProperties(SVNURL url, long revision, SVNProperties properties) throws SVNException {
        Document document = runXml(command("svn", "proplist", "--xml", "-v", url + "@" + revision));
        SVNCommandLine.readProperties(document.getDocumentElement(), properties);
    }

    @NotNull
    private Document runXml(List<String> command) throws SVNException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        runClient(command, out, null);
        return SVNCommandLine.parseXml(out.toByteArray());
    }

    /**
     * Runs a client tool (svn or svnmucc) non-interactively with the session's credentials. When
     * the server refuses them, the next credentials of the authentication manager are tried until
     * it has no more.
     */
    void runClient(List<String> command, @Nullable OutputStream out, @Nullable SVNCommandLine.OutputReader reader) throws SVNException {
        checkCancelled();
        String kind = credentialKind();
        String realm = location.getProtocol() + "://" + location.getHost() + ":" + location.getPort();
        SVNAuthentication authentication = null;
        if (authenticationManager != null && kind != null) {
            try {
                authentication = authenticationManager.getFirstAuthentication(kind, realm, location);
            } catch (SVNAuthenticationException e) {
                authentication = null;
            }
        }
        while (true) {
            Map<String, String> environment = new HashMap<String, String>();
            List<String> full = new ArrayList<String>(command.subList(0, 1));
            full.add("--non-interactive");
            File configDirectory = getConfigDirectory();
            if (configDirectory != null) {
                full.add("--config-dir");
                full.add(configDirectory.getPath());
            }
            addCredentials(authentication, full, environment);
            addTimeout(full);
            if (out instanceof ByteArrayOutputStream) {
                ((ByteArrayOutputStream) out).reset();
            }
            full.addAll(command.subList(1, command.size()));
            SVNCommandLine.Result result = SVNCommandLine.run(full, environment, out, reader);
            if (result.isOk()) {
                if (authentication != null) {
                    authenticationManager.acknowledgeAuthentication(true, kind, realm, null, authentication);
                }
                return;
            }
            SVNErrorMessage error = SVNCommandLine.toError(result.errors);
            if (!error.getErrorCode().isAuthentication() || authenticationManager == null || kind == null) {
                SVNErrorManager.error(error, SVNLogType.NETWORK);
            }
            if (authentication != null) {
                authenticationManager.acknowledgeAuthentication(false, kind, realm, error, authentication);
            }
            try {
                authentication = authenticationManager.getNextAuthentication(kind, realm, location);
            } catch (SVNAuthenticationException e) {
                authentication = null;
            }
            if (authentication == null) {
                throw new SVNAuthenticationException(error);
            }
        }
    }

    /** The kind of credentials the location's protocol needs; none for file:// URLs. */
    @Nullable
    private String credentialKind() {
        String protocol = location.getProtocol();
        if ("file".equals(protocol)) {
            return null;
        }
        return protocol.startsWith("svn+") ? ISVNAuthenticationManager.SSH : ISVNAuthenticationManager.PASSWORD;
    }

    @Nullable
    private File getConfigDirectory() {
        File directory = null;
        if (authenticationManager instanceof DefaultSVNAuthenticationManager) {
            directory = ((DefaultSVNAuthenticationManager) authenticationManager).getConfigDirectory();
        } else if (tunnelProvider instanceof DefaultSVNOptions) {
            directory = ((DefaultSVNOptions) tunnelProvider).getConfigDirectory();
        }
        return directory != null && directory.isDirectory() ? directory : null;
    }

    private void addCredentials(@Nullable SVNAuthentication authentication, List<String> command, Map<String, String> environment) {
        if (authentication == null) {
            return;
        }
        command.add("--no-auth-cache");
        if (authentication instanceof SVNPasswordAuthentication) {
            addOption(command, "--username", authentication.getUserName());
            addOption(command, "--password", ((SVNPasswordAuthentication) authentication).getPassword());
        } else if (authentication instanceof SVNSSHAuthentication) {
            SVNSSHAuthentication ssh = (SVNSSHAuthentication) authentication;
            StringBuilder tunnel = new StringBuilder("ssh -q -o BatchMode=yes");
            if (ssh.getUserName() != null) {
                tunnel.append(" -l ").append(ssh.getUserName());
            }
            if (ssh.getPortNumber() > 0) {
                tunnel.append(" -p ").append(ssh.getPortNumber());
            }
            if (ssh.getPrivateKeyFile() != null) {
                tunnel.append(" -i '").append(ssh.getPrivateKeyFile().getPath().replace("'", "'\\''")).append("'");
            }
            environment.put("SVN_SSH", tunnel.toString());
        } else if (authentication instanceof SVNSSLAuthentication) {
            SVNSSLAuthentication ssl = (SVNSSLAuthentication) authentication;
            if (ssl.getCertificateFile() != null) {
                addOption(command, "--config-option", "servers:global:ssl-client-cert-file=" + ssl.getCertificateFile().getPath());
                addOption(command, "--config-option", "servers:global:ssl-client-cert-password=" + (ssl.getPassword() == null ? "" : ssl.getPassword()));
            }
        } else {
            addOption(command, "--username", authentication.getUserName());
        }
    }

    /** Passes the authentication manager's read timeout to http(s) connections. */
    private void addTimeout(List<String> command) {
        int timeout = authenticationManager == null ? 0 : authenticationManager.getReadTimeout(this);
        if (timeout > 0 && location.getProtocol().startsWith("http")) {
            addOption(command, "--config-option", "servers:global:http-timeout=" + Math.max(1, timeout / 1000));
        }
    }

    private static void addOption(List<String> command, String option, @Nullable String value) {
        if (value != null) {
            command.add(option);
            command.add(value);
        }
    }

    /** Reads "svn log --xml" output as it arrives and hands each entry to the handler. */
    private final class LogReader extends DefaultHandler implements SVNCommandLine.OutputReader {

        private final ISVNLogEntryHandler handler;
        private final boolean changedPaths;
        private final StringBuilder text = new StringBuilder();
        private long count;
        private long revision;
        private Map<String, SVNLogEntryPath> paths;
        private SVNProperties properties;
        private Attributes pathAttributes;
        private String propertyName;
        private boolean base64;

        LogReader(ISVNLogEntryHandler handler, boolean changedPaths) {
            this.handler = handler;
            this.changedPaths = changedPaths;
        }

        public void read(InputStream output) throws IOException, SVNException {
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(output, this);
            } catch (SAXException e) {
                if (e.getException() instanceof SVNException) {
                    throw (SVNException) e.getException();
                }
                throw new IOException(e);
            } catch (javax.xml.parsers.ParserConfigurationException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            text.setLength(0);
            if ("logentry".equals(qName)) {
                revision = Long.parseLong(attributes.getValue("revision"));
                paths = changedPaths ? new LinkedHashMap<String, SVNLogEntryPath>() : null;
                properties = new SVNProperties();
            } else if ("path".equals(qName)) {
                pathAttributes = new org.xml.sax.helpers.AttributesImpl(attributes);
            } else if ("property".equals(qName)) {
                propertyName = attributes.getValue("name");
                base64 = "base64".equals(attributes.getValue("encoding"));
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("author".equals(qName)) {
                properties.put("svn:author", text.toString());
            } else if ("date".equals(qName)) {
                properties.put("svn:date", text.toString());
            } else if ("msg".equals(qName)) {
                properties.put("svn:log", text.toString());
            } else if ("property".equals(qName)) {
                properties.put(propertyName, base64
                        ? SVNPropertyValue.create(java.util.Base64.getMimeDecoder().decode(text.toString()))
                        : SVNPropertyValue.create(text.toString()));
            } else if ("path".equals(qName)) {
                String copyPath = pathAttributes.getValue("copyfrom-path");
                String copyRevision = pathAttributes.getValue("copyfrom-rev");
                String path = text.toString();
                paths.put(path, new SVNLogEntryPath(path, pathAttributes.getValue("action").charAt(0), copyPath,
                        copyRevision == null ? -1 : Long.parseLong(copyRevision), SVNNodeKind.parseKind(pathAttributes.getValue("kind"))));
            } else if ("logentry".equals(qName)) {
                try {
                    checkCancelled();
                    handler.handleLogEntry(new SVNLogEntry(paths, revision, properties));
                } catch (SVNException e) {
                    throw new SAXException(e);
                }
                count++;
            }
            text.setLength(0);
        }
    }
}
