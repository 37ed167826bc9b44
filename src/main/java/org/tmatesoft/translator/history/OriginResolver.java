package org.tmatesoft.translator.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Finds the peg location (the main line of development, "trunk") under a URL, and the origin of
 * that line: the path and revision where it was first added, following copies back in history as
 * long as they stay inside the URL's location.
 */
public class OriginResolver extends DelegatingHistoryListener {

    /**
     * How many directory levels below the URL are searched for a trunk when no path is given.
     */
    private static final int TRUNK_SEARCH_DEPTH = 3;

    @NotNull
    private final SVNURL url;
    @Nullable
    private final String path;
    private final long revision;

    /**
     * The path is relative to the URL; null or empty means it is searched for. A negative revision
     * means the latest one.
     */
    public OriginResolver(@NotNull SVNURL url, @Nullable String path, long revision) {
        this.url = url;
        this.path = path;
        this.revision = revision;
    }

    /**
     * Resolves the given path, or the shallowest directory named "trunk" (in any case) within
     * TRUNK_SEARCH_DEPTH levels below the URL, or else the URL itself. The result must be a
     * directory at the revision.
     */
    @SneakyThrows
    @NotNull
    public ResolvedLocation resolvePeg(@NotNull RepositoryConnectionFactory factory) {
        checkCancelled();
        pegLookupStarted();
        BranchLocation base = BranchLocation.of(url, factory);
        SVNRepository repository = factory.createRepository(base.getRepositoryRoot());
        ResolvedLocation peg;
        try {
            long pegRevision = revision < 0 ? repository.getLatestRevision() : revision;
            String pegPath;
            if (path == null || path.trim().length() == 0) {
                pegPath = findTrunk(repository, base.getPath(), pegRevision);
            } else {
                pegPath = SVNPathUtil.append(base.getPath(), path.trim());
                while (pegPath.length() > 1 && pegPath.endsWith("/")) {
                    pegPath = pegPath.substring(0, pegPath.length() - 1);
                }
            }
            if (repository.checkPath(pegPath, pegRevision) != SVNNodeKind.DIR) {
                throw TranslatorException.create("Cannot use '%s' as trunk: there is no directory at this path in r%s.", pegPath, pegRevision);
            }
            peg = new ResolvedLocation(base.withPath(pegPath), pegRevision);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e, "Cannot detect the trunk location at '%s'", url);
        } finally {
            repository.closeSession();
        }
        AppLogger.getLogger().info("Peg location: '%s'", peg);
        pegLookupCompleted(peg);
        return peg;
    }

    /**
     * Walks the fetched history down from the peg revision. A copy of the followed path (or of a
     * parent) continues the walk at the copy source and revision; an add without copy, or a copy
     * from outside the fetched location, ends it there.
     */
    @NotNull
    public ResolvedLocation resolveOrigin(@NotNull HistoryFetcher history, @NotNull ResolvedLocation peg) {
        checkCancelled();
        originLookupStarted();
        final String root = history.getLocation().getPath();
        final String[] current = {peg.getLocation().getPath()};
        final long[] origin = {peg.getRevision()};
        final long[] limit = {peg.getRevision()};
        long first = Math.max(0, history.getFirstRevision());
        history.walkHistory(peg.getRevision(), first, -1, new RevisionVisitor() {
            public void visit(CommitInfo commit) throws CancelledException {
                checkCancelled();
                if (commit.getRevision() > limit[0]) {
                    return;
                }
                for (SVNLogEntryPath change : commit.getChangedPaths().values()) {
                    if (!isAdd(change) || !SVNPathUtil.isAncestor(change.getPath(), current[0])) {
                        continue;
                    }
                    origin[0] = commit.getRevision();
                    String source = change.getCopyPath();
                    if (source == null) {
                        throw new CancelledException("origin found");
                    }
                    String copied = source + current[0].substring(change.getPath().length());
                    if (!SVNPathUtil.isAncestor(root, copied)) {
                        throw new CancelledException("origin found");
                    }
                    current[0] = copied;
                    origin[0] = change.getCopyRevision();
                    limit[0] = change.getCopyRevision();
                    return;
                }
            }
        });
        ResolvedLocation result = new ResolvedLocation(peg.getLocation().withPath(current[0]), origin[0]);
        originLookupCompleted(result);
        return result;
    }

    private static boolean isAdd(@NotNull SVNLogEntryPath change) {
        return change.getType() == 'A' || change.getType() == 'R';
    }

    /**
     * Breadth-first over the directories at the revision, in name order.
     */
    @NotNull
    private String findTrunk(@NotNull SVNRepository repository, @NotNull String basePath, long pegRevision) throws SVNException {
        List<String> level = Collections.singletonList(basePath);
        for (int depth = 0; depth < TRUNK_SEARCH_DEPTH && !level.isEmpty(); depth++) {
            List<String> next = new ArrayList<String>();
            for (String dir : level) {
                checkCancelled();
                List<String> names = new ArrayList<String>();
                for (Object entry : repository.getDir(dir, pegRevision, null, (Collection) null)) {
                    if (((SVNDirEntry) entry).getKind() == SVNNodeKind.DIR) {
                        names.add(((SVNDirEntry) entry).getName());
                    }
                }
                Collections.sort(names);
                for (String name : names) {
                    String child = SVNPathUtil.append(dir, name);
                    if ("trunk".equalsIgnoreCase(name)) {
                        return child;
                    }
                    // Branch and tag containers hold copies of trunk, not trunk itself.
                    if (!name.matches("(?i)branches|tags|shelves")) {
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        return basePath;
    }
}
