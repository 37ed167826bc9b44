/*
 * Decides whether a Subversion change notification should trigger a sync of a Git repository, and
 * tests marker files to see whether a repository is set up for mirroring or actively mirrored.
 * shouldSync rejects a notification whose UUID or mirror files do not match, or whose revision is
 * already fetched. Past those checks it leans towards syncing whenever metadata is missing or
 * unparseable. With enough data, it turns the changed paths into a revision entry relative to the
 * mirrored project and asks RootMatcher whether they touch the configured fetch, branch or tag
 * roots.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import com.shared.lib.core.errors.MalformedDataException;
import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.EditorContext;
import com.gitsvn.engine.core.model.RootMatcher;
import com.gitsvn.engine.core.sync.ChangeList;
import com.gitsvn.engine.core.sync.ChangedPath;
import com.gitsvn.engine.core.sync.RevisionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.rest.SgSvnSyncInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.sync2.BaseTranslator;

public class SgRepositoryFilter {

    public static boolean shouldSync(File repositoryHome, SgSvnSyncInfo syncInfo, Logger log) {
        // Without a UUID nothing can be compared, so the notification is ignored.
        if (syncInfo == null || syncInfo.getUuid() == null) {
            return false;
        }

        BaseTranslator workingCopyContext = RepositoryLayout.forDirectory(repositoryHome);

        // require '{svnGitRepositoryRoot}/.svngit/svngitkit.config' file
        File sgkHome = new File(workingCopyContext.getRootDir(), "svn/.svngit/svngitkit.config");
        if (!SgFileUtil.isFileExistsAndReadable(sgkHome)) {
            log.debug("svngitkit.config is missing");
            return false;
        }

        // check if cached repository uuid matches received repository uuid
        File uuidFile = workingCopyContext.getUuidFile();
        if (!SgFileUtil.isFileExistsAndReadable(uuidFile)) {
            log.debug("uuid file is missing");
            return false;
        }

        try {
            String uuid = SgTextUtil.loadTextFileContents(uuidFile);
            // The file contents are trimmed when loaded, so a trailing newline does not cause a
            // mismatch; a read failure yields an empty string, which will not equal a non-empty
            // UUID.
            if (!syncInfo.getUuid().equals(uuid)) {
                log.debug("uuid differs (" + uuid + ")");
                return false;
            }
        }catch (SgException se){
            log.debug(se.getMessage(), se);
            return false;
        }
        // From here on, missing or unreadable data returns true: the filter skips a sync only when
        // it can show the change is irrelevant.
        if (syncInfo.getAffectedPaths().isEmpty()) {
            log.debug("no paths to check");
            return true;
        }

        File fileToRead = new File(workingCopyContext.getRootDir(), "svn/.metadata");

        if (!SgFileUtil.isFileExistsAndReadable(fileToRead)) {
            return true;
        }

        Config metadata = null;

        try{
            metadata = SgTextUtil.loadGitConfig(SgTextUtil.loadTextFileContents(fileToRead));
            if (metadata == null) {
                return true;
            }
        }catch (SgException se){
            return true;
        }

        if (syncInfo.getRevision() >= 0) {
            long latestFetchedRevision = getLatestFetchedRevision(metadata);
            // Skips revisions at or below branches-maxRev: maxRev 120 rejects revisions 118 and
            // 120 but lets 121 through. A negative notified revision or a missing maxRev bypasses
            // this check.
            if (latestFetchedRevision >= 0 && syncInfo.getRevision() <= latestFetchedRevision) {

                log.debug("revision " + syncInfo.getRevision() + " has been already synced");
                return false;
            }
        }

        SVNURL repositoryRoot = getSvnRepositoryRoot(metadata);

        if (repositoryRoot == null) {
            log.debug("no repository root found");
            return true;
        }

        Config config = null;

        try {
            config = SgTextUtil.loadGitConfig(SgTextUtil.loadTextFileContents(sgkHome));

            if (config == null) {
                log.debug("failed to load sgk config");
                return true;
            }
        } catch (SgException e) {
            log.debug(e.getMessage(), e);
            return true;
        }

        SVNURL projectRoot = getProjectRoot(config);
        if (projectRoot == null) {
            log.debug("failed to get project root");
            return true;
        }

        // The repository root comes from the metadata file and the project URL from
        // svngitkit.config; their paths give the project's location inside the repository.
        String pathPrefix = getPathPrefix(repositoryRoot, projectRoot);

        if (pathPrefix == null) {
            log.debug("failed to compute path prefix");
            return true;
        }
        log.debug("path prefix: " + pathPrefix);
        RevisionInfo sgLogEntry = buildLogEntry(pathPrefix, syncInfo);

        if (sgLogEntry != null) {

            // Every changed path fell outside the project, so nothing here is affected.
            if (sgLogEntry.getChanges().isEmpty()) {
                log.debug("log entry is empty");
                return false;
            }

            log.debug("log entry: " + sgLogEntry);
            log.debug("log entry changes: " + sgLogEntry.getChanges().getPaths());

            EditorContext layout = buildLayout(config);
            if (layout == null) {
                log.debug("failed to build layout");
            }
            log.debug("layout: " + layout);
            // A layout that cannot be parsed means no sync, unlike the other failure branches.
            return layout != null && RootMatcher.matches(sgLogEntry, layout);
        }

        log.debug("failed to build log entry: " + pathPrefix);

        // buildLogEntry returns null only on an SVN URL parse error, which again defaults to
        // syncing.
        return true;
    }

    /**
     * The fetch pattern becomes the project root, and every branches, tags and additional-branches
     * pattern is added as a further root; a single malformed pattern returns null.
     */
    private static EditorContext buildLayout(Config config) {

        try {

            RootInfo projectRoot = RootInfo.parse(
                    config.getString("svn-git-remote", "svn", "fetch"));

            List<RootInfo> dirs = new ArrayList<RootInfo>();

            String[] patterns = null;

            patterns = config.getStringList(
                    "svn-git-remote", "svn", "branches");

            for (int i = 0; patterns != null && i < patterns.length; i += 1) {
                dirs.add(RootInfo.parse(patterns[i]));
            }

            patterns = config.getStringList(
                    "svn-git-remote", "svn", "tags");

            for (int i = 0; patterns != null && i < patterns.length; i += 1) {
                dirs.add(RootInfo.parse(patterns[i]));
            }

            patterns = config.getStringList(
                    "svn-git-remote", "svn", "additional-branches");

            for (int i = 0; patterns != null && i < patterns.length; i += 1) {
                dirs.add(RootInfo.parse(patterns[i]));
            }

            return new EditorContext(projectRoot, null, null, dirs);

        } catch (MalformedDataException e) {
            return null;
        }
    }

    /**
     * Keeps only paths under the project prefix, made relative to it and stripped of one trailing
     * slash, each recorded as an 'M' change at the notified revision. With prefix "proj",
     * "proj/trunk/" becomes "trunk", while "other/x" and "proj" itself are dropped; with an empty
     * prefix every path is kept.
     */
    private static RevisionInfo buildLogEntry(String pathPrefix, SgSvnSyncInfo syncInfo) {

        ChangeList changes = new ChangeList();

        for (String path : (Set<String>) syncInfo.getAffectedPaths()) {

            if (!"".equals(pathPrefix) && path.startsWith(pathPrefix + "/")) {
                path = path.substring((pathPrefix + "/").length());
            } else if (!"".equals(pathPrefix)) {
                path = null; // out of the project
            }

            if (path != null) {
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - "/".length());
                }
                changes.add(new ChangedPath(
                        path, syncInfo.getRevision(), null, -1, 'M', false));
            }
        }

        try {
            return new RevisionInfo(
                    syncInfo.getRevision(), changes, new PersonIdent("name", "email"), "",
                    RepoLocation.fromUrl(SVNURL.parseURIEncoded("http://host/path")), syncInfo.getUuid());
        } catch (SVNException e) {
            return null;
        }
    }

    /**
     * True when the repository has either the layout's config file or the svngitkit.config marker.
     */
    public static boolean isRelatedToSubGit(File repositoryHome) {
        if (repositoryHome == null) {
            return false;
        }

        BaseTranslator workingCopyContext = RepositoryLayout.forDirectory(repositoryHome);

        if (SgFileUtil.isFileExistsAndReadable(workingCopyContext.getConfigFile())) {
            return true;
        }

        // The legacy layout's marker, the same file shouldSync requires.
        return SgFileUtil.isFileExistsAndReadable(new File(workingCopyContext.getRootDir(), "svn/.svngit/svngitkit.config"));
    }

    /**
     * Treats a readable run config file as the sign of an active mirror.
     */
    public static boolean isActiveMirror(File repositoryHome) {
        if (repositoryHome == null) {
            return false;
        }

        BaseTranslator workingCopyContext = RepositoryLayout.forDirectory(repositoryHome);
        return SgFileUtil.isFileExistsAndReadable(workingCopyContext.getRunConfigFile());
    }

    private static SVNURL getSvnRepositoryRoot(Config config) {
        String reposRoot = config.getString("svn-git-remote", "svn", "reposRoot");

        if (reposRoot != null) {
            try {
                return SVNURL.parseURIEncoded(reposRoot);
            } catch (SVNException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * A missing key gives -1; a value that is not a number makes Config.getLong throw, which is
     * also mapped to -1.
     */
    private static long getLatestFetchedRevision(Config metadata) {
        try {
            return metadata.getLong("svn-git-remote", "svn", "branches-maxRev", -1);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    private static SVNURL getProjectRoot(Config metadata) {
        String url = metadata.getString("svn-git-remote", "svn", "url");

        if (url != null) {
            try {
                return SVNURL.parseURIEncoded(url);
            } catch (SVNException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Compares only URL paths, not scheme or host. Repository "/svn" with project
     * "/svn/proj/trunk" gives "proj/trunk", and equal paths give "". Project "/svnx" gives null,
     * since the added slash stops a mere name prefix from matching.
     */
    private static String getPathPrefix(SVNURL repositoryRoot, SVNURL projectRoot) {
        String repositoryPath = repositoryRoot.getPath();
        String projectPath = projectRoot.getPath();

        if (repositoryPath.equals(projectPath)) {
            return "";
        } else if (projectPath.startsWith(repositoryPath + "/")) {
            String pathPrefix = projectPath.substring((repositoryPath + "/").length());
            return pathPrefix;
        }

        return null;
    }

}
