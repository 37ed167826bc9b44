/*
 * Probes and browses the configured Subversion repository through SVNKit sessions. Each session is
 * built from an SgAuthenticationManagerProvider made by createAuthenticationProvider. That
 * provider combines the settings' URL, credentials and timeouts with a shared passwd file under
 * the application data directory and, when a repository path is set, that repository's own passwd
 * file. testConnection runs the read probe and tries the write probe only after the read probe
 * succeeds, turning failures into a message instead of throwing. Every session opened here is
 * closed in a finally block, whether the call succeeds or fails.
 */
package org.tmatesoft.subgit.stash.mirror.svn;

import com.bridge.core.lib.model.RepoLocation;
import com.atlassian.stash.server.ApplicationPropertiesService;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.setup.RepositoryLayout;

public class SgSubversionService {

    private final org.slf4j.Logger log;

    private final ApplicationPropertiesService applicationPropertiesService;

    public SgSubversionService(ApplicationPropertiesService applicationPropertiesService, SgLoggerFactory loggers) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.log = loggers.getLogger("svn");
    }

    /**
     * Checks commit permission without committing: it opens a commit editor, opens the root at the
     * latest revision and sets a directory property, then aborts the edit in finally so no
     * revision is created. A refusal surfaces as an SVNException from one of these calls.
     */
    private static void testWriteAccess(SgAuthenticationManagerProvider provider) throws SVNException {
        SVNRepository repo = SVNRepositoryFactory.create(provider.getUrl().getUrl());
        repo.setAuthenticationManager(provider.getAuthenticationManager());
        repo.setTunnelProvider(provider.getTunnelProvider());

        ISVNEditor e = null;
        try {
            e = repo.getCommitEditor("test", null);
            e.openRoot(SVNRepository.INVALID_REVISION);
            e.changeDirProperty("svnmirror:test", SVNPropertyValue.create("svnmirror:test"));
        } finally {
            // e stays null when getCommitEditor itself threw, so there is nothing to abort, but
            // the session below is still closed.
            if (e != null) {
                e.abortEdit();
            }

            repo.closeSession();
        }
    }

    /**
     * An info request on the root path at the latest revision throws SVNException if the URL can't
     * be reached or read with the provider's credentials.
     */
    private static void testReadAccess(SgAuthenticationManagerProvider provider) throws SVNException {
        SVNRepository repo = SVNRepositoryFactory.create(provider.getUrl().getUrl());
        repo.setAuthenticationManager(provider.getAuthenticationManager());
        repo.setTunnelProvider(provider.getTunnelProvider());

        try {
            repo.info("", SVNRepository.INVALID_REVISION);
        } finally {
            repo.closeSession();
        }
    }

    /**
     * Read is set true only after the info request succeeds. Write is tried only then; a write
     * failure sets write false and records its message while read stays true. If the provider
     * can't be built or the read probe fails, only the error message is set here.
     */
    public SgConnectionTest testConnection(SgSettings settings) {
        final SgConnectionTest.Builder result = SgConnectionTest.builder();

        try {
            final SgAuthenticationManagerProvider provider = createAuthenticationProvider(settings);
            testReadAccess(provider);
            result.setIsReadAccess(true);
            try {
                testWriteAccess(provider);
                result.setIsWriteAccess(true);
            } catch (Throwable t) {
                result.setIsWriteAccess(false);
                result.setErrorMessage(getErrorMessage(t));
            }
        } catch (Throwable t) {
            // This also catches the "Missing URL" failure from createAuthenticationProvider.
            result.setErrorMessage(getErrorMessage(t));
        }

        return result.build();
    }

    @SneakyThrows
    public SgAuthenticationManagerProvider createAuthenticationProvider(SgSettings userSettings) {
        final RepoLocation url = userSettings.get(SgMirrorOption.SVN_URL);

        // loadNodes checks the URL before calling this method, so it returns an empty array
        // instead of reaching this exception.
        if (url == null) {
            throw new SgException("Missing URL");
        }

        final File passwdPath = new File(applicationPropertiesService.getDataDir(), "subgit/passwd");
        // Null when no repository path is configured; otherwise this is the passwd file of that
        // repository's layout.
        final File workingDir = userSettings.get(SgMirrorOption.REPOSITORY_PATH) != null ? RepositoryLayout.forDirectory(userSettings.get(SgMirrorOption.REPOSITORY_PATH)).getPasswdFile() : null;

        return new SgAuthenticationManagerProvider(log, url, getDefaultCachePath(), passwdPath, workingDir,
                userSettings.get(SgMirrorOption.CREDENTIALS), userSettings.get(SgMirrorOption.SVN_CONNECT_TIMEOUT),
                userSettings.get(SgMirrorOption.SVN_READ_TIMEOUT));
    }

    public String getErrorMessage(Throwable t) {
        return SgTextUtil.formatErrorMessage(t);
    }

    /**
     * Lists the root directory at the latest revision and keeps only entries of kind DIR. It
     * returns their names sorted by Node.compareTo, with equal names collapsed by the TreeSet. SVN
     * failures are rethrown through SgException.wrap.
     */
    @SneakyThrows
    public Node[] loadNodes(SgSettings userSettings) {
        final Set<Node> nodes = new TreeSet<Node>();

        if (userSettings.get(SgMirrorOption.SVN_URL) == null) {
            return new Node[0];
        }

        final SgAuthenticationManagerProvider provider = createAuthenticationProvider(userSettings);
        SVNRepository repository = null;
        try {
            repository = SVNRepositoryFactory.create(provider.getUrl().getUrl());
            repository.setAuthenticationManager(provider.getAuthenticationManager());
            repository.setTunnelProvider(provider.getTunnelProvider());

            // collect only the top-level directories
            repository.getDir("", SVNRepository.INVALID_REVISION, null, SVNDirEntry.DIRENT_KIND, new ISVNDirEntryHandler() {
                public void handleDirEntry(SVNDirEntry entry) {
                    // DIRENT_KIND asks the server only for the entry kind, which is all this
                    // filter reads; files are skipped.
                    if (entry.getKind() == SVNNodeKind.DIR) {
                        nodes.add(new Node(entry.getName()));
                    }
                }
            });
        } catch (SVNException e) {
            throw SgException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }

        return nodes.toArray(new Node[nodes.size()]);
    }


    /**
     * SVNKit's default configuration directory, handed to the provider as its cache path.
     */
    public File getDefaultCachePath() {
        return SVNWCUtil.getDefaultConfigurationDirectory();
    }

    /**
     * Name of a top-level directory; instances sort by name with null names first.
     */
    public static class Node implements Comparable<Node> {

        private final String name;

        public Node(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * For example, null against "trunk" gives -1, and "branches" against "trunk" is negative
         * by String.compareTo.
         */
        public int compareTo(@NotNull Node o) {
            if (name == null) {
                return o.name == null ? 0 : -1;
            }

            if (o.name == null) {
                return 1;
            }
            return name.compareTo(o.name);
        }

    }

}
