/*
 * Mirrors the history of one SVN location into a local Git repository as a chain of commits,
 * marked by refs under refs/svn/history: the newest and oldest chain commits, the head revision
 * known after the last fetch, the stored location, and forward links for ascending walks.
 * fetchHistory asks SVN for its head revision, collects log entries through PathDiscovery into a
 * HistoryCollector, then copies the collected commits onto the end of the chain. walkHistory reads
 * the chain back, either backwards along first parents or forwards along the stored links. A
 * location must be stored before fetching, and it is cached until reset.
 */
package org.tmatesoft.translator.history;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

public class HistoryFetcher extends GitHistoryBase {

    /**
     * LAST_REF points at the newest chain commit and FIRST_REF at the oldest; walks stop at
     * whichever end they reach.
     */
    public static final String LAST_REF = "refs/svn/history/last";
    /**
     * Compared with the SVN head revision so an unchanged repository is not fetched again.
     */
    public static final String LAST_KNOWN_REF = "refs/svn/history/last-known";
    public static final String FIRST_REF = "refs/svn/history/first";
    public static final String LOCATION_REF = "refs/svn/history/location";
    /**
     * Holds the link from each chain commit to its successor, which walkAscending follows.
     */
    private static final String ASCENDING_REF = "refs/svn/history/ascending";

    private final RepositoryConnectionFactory connector;

    private BranchLocation location;
    
    public HistoryFetcher(RepositoryConnectionFactory connectionFactory, File gitDir) {
        super(gitDir);
        this.connector = connectionFactory;
    }

    @SneakyThrows
    public long getLastRevision() {
        try {
            return readRevision(LAST_REF);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    public long getFirstRevision() {
        try {
            return readRevision(FIRST_REF);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    public BranchLocation getLocation() {
        // Read lazily and cached. While no location ref exists, the field stays null and each call
        // reads the ref again.
        if (location == null) {
            try {
                ObjectId locRef = readRef(LOCATION_REF);
                if (locRef != null) {
                    location = HistoryCodec.readLocation(locRef, revWalk().getObjectReader());
                }
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }
        }
        return location;
    }

    @SneakyThrows
    public void setLocation(BranchLocation location) {
        try {
            ObjectId locOid = readRef(LOCATION_REF);
            BranchLocation existing;
            if (locOid != null) {
                existing = HistoryCodec.readLocation(locOid, revWalk().getObjectReader());
            } else {
                // With nothing stored, the new location is compared with itself and so is
                // accepted.
                existing = location;
            }
            // A stored location is replaced only if it is equal to the new one or shares its
            // repository root and path. Anything else throws before the ref is written.
            if (existing.equals(location)
                    || (existing.getRepositoryRoot().equals(location
                            .getRepositoryRoot()) && existing.getPath().equals(location.getPath()))) {
                updateRef(LOCATION_REF, null, HistoryCodec.writeLocation(location, inserter()));
                this.location = location;
            } else {
                throw TranslatorException.create("Already existing Subversion location does not match the new one");
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    public void clearLocation() {
        try {
            // The history refs are reset first, then the location ref.
            clearRefs();
            updateRef(LOCATION_REF, null, null);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }
    
    /**
     * Passes null as the new value of all four history refs and leaves the location ref alone.
     */
    public void clearRefs() throws TranslatorException {
        try {
            updateRef(LAST_REF, null, null);
            updateRef(LAST_KNOWN_REF, null, null);
            updateRef(FIRST_REF, null, null);
            updateRef(ASCENDING_REF, null, null);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Override
    public void reset() {
        super.reset();
        location = null;
    }

    @SneakyThrows
    public void fetchHistory() {
        checkCancelled();

        // Contacts the SVN server at the stored location's URL.
        long headRevision = getHeadRevision();
        try {
            historyFetchStarted(this);
            // When the last known revision equals head, the fetch events still fire, but no
            // arrangement events do.
            if (readRevision(LAST_KNOWN_REF) == headRevision) {
                historyFetchCompleted(this);
                return;
            }
            long lastRevision = getLastRevision();
            // A negative last revision becomes 0, so discovery runs from head down to revision 0.
            if (lastRevision < 0) {
                lastRevision = 0;
            }
            HistoryCollector historyCollector = new HistoryCollector(this, headRevision, lastRevision);
            fetchLogEntries(headRevision, lastRevision, historyCollector);
            historyFetchCompleted(this);
            historyArrangementStarted(this);
            ObjectId lastOid = readRef(LAST_REF);
            if (historyCollector.getLatestCommit() != null) {
                RevCommit lastCommit = revWalk().parseCommit(historyCollector.getLatestCommit());
                RevCommit lastParent = lastOid == null ? null : revWalk().parseCommit(lastOid);
                // The collected tip is compared with the current LAST commit by tree, and with no
                // chain yet it counts as a match. If the trees match and a chain exists, copying
                // starts at the tip's first parent; if they differ, nothing is copied, though
                // LAST_KNOWN is still updated below.
                boolean sameTree = false;
                if (lastParent != null) {
                    sameTree = lastParent.getTree().equals(lastCommit.getTree());
                } else {
                    sameTree = true;
                }
                if (sameTree) {
                    RevCommit firstCommit = lastParent == null ? lastCommit :
                        (lastCommit.getParentCount() > 0 ? lastCommit.getParent(0) : null);
                    if (firstCommit != null) {
                        rewriteCommits(lastOid, firstCommit, historyCollector.getBaseRevision());
                    }
                }
            }
            if (historyCollector.getLastKnown() != null) {
                updateRef(LAST_KNOWN_REF, null, historyCollector.getLastKnown());
            }
            historyArrangementCompleted(this);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    // Copies the fetched commits, following first parents, into a chain on top of the
    // previous last commit and records the forward links under the ascending ref.
    private void rewriteCommits(ObjectId lastRevCommit, ObjectId commit, long baseRevision) throws IOException {
        // Walking first parents from the given commit, each copy is parented on the copy made just
        // before it, so the new chain runs in the reverse of the walk's order.
        RevCommit currentCommit = revWalk().parseCommit(commit);
        ObjectId lastCommit = lastRevCommit;
        long count = 1;
        ObjectId currentRef = null;
        // One builder is reused. After the first pass a parent is always set; the first pass has
        // one only when a previous chain existed.
        CommitBuilder builder = new CommitBuilder();
        while (currentCommit != null) {
            checkCancelled();

            builder.setAuthor(currentCommit.getAuthorIdent());
            builder.setCommitter(currentCommit.getCommitterIdent());
            builder.setMessage(currentCommit.getFullMessage());
            builder.setTreeId(currentCommit.getTree());
            if (lastCommit != null) {
                builder.setParentId(lastCommit);
            }
            ObjectId newCommit = inserter().insert(builder);
            if (lastCommit != null) {
                updateRef(ASCENDING_REF, lastCommit, newCommit, true);
            } else {
                // With no previous chain, the first copy is a root commit and becomes FIRST_REF.
                currentRef = newCommit;
            }
            lastCommit = newCommit;
            if (currentCommit.getParentCount() > 0) {
                currentCommit = revWalk().parseCommit(currentCommit.getParent(0));
            } else {
                currentCommit = null;
            }
            // Progress is reported as a running count from 1, together with the collector's base
            // revision.
            historyEntryArranged(this, count, baseRevision);
            count++;
        }
        if (currentRef != null) {
            updateRef(FIRST_REF, null, currentRef);
        }
        if (lastCommit != lastRevCommit) {
            removeRef(ASCENDING_REF, true);
            updateRef(LAST_REF, lastRevCommit, lastCommit);
        }
    }

    /**
     * Walks down from revision to 0 with depth 1, so it returns the newest entry at or below
     * revision: with chain revisions 5, 9 and 12, getEntry(10) gives 9 and getEntry(3) gives null.
     */
    public CommitInfo getEntry(long revision) {
        final CommitInfo[] entries = new CommitInfo[1];
        walkHistory(revision, 0, 1, new RevisionVisitor() {
            public void visit(CommitInfo commit) {
                entries[0] = commit;
            }
        });
        return entries[0];
    }

    @SneakyThrows
    public void walkHistory(long startRevision, long endRevision, long maxDepth, RevisionVisitor visitor) {
        // Negative revisions or a null visitor end the call without a visit. Both bounds are
        // inclusive, and equal bounds take the descending path and visit that one revision.
        if (startRevision < 0 || endRevision < 0 || visitor == null) {
            return;
        }
        try {
            if (startRevision >= endRevision) {
                walkDescending(startRevision, endRevision, maxDepth, visitor);
            } else {
                walkAscending(startRevision, endRevision, maxDepth, visitor);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void walkAscending(long startRevision, long endRevision, long maxDepth, RevisionVisitor visitor) throws IOException {
        Ref firstRevRef = repository().getRef(FIRST_REF);
        Ref lastRevRef = repository().getRef(LAST_REF);
        if (firstRevRef == null || lastRevRef == null) {
            return;
        }
        RevCommit currentCommit = revWalk().parseCommit(firstRevRef.getObjectId());
        // maxDepth counts visited entries; a negative value never reaches 0 by decrement, so it
        // sets no limit.
        while (currentCommit != null && maxDepth != 0) {
            long revision = HistoryCodec.revisionOf(currentCommit);
            // Commits below the range are passed over without counting; the first one past
            // endRevision ends the walk.
            if (revision >= startRevision && revision <= endRevision) {
                CommitInfo entry = new CommitInfo(currentCommit, revision, HistoryCodec.locationOf(currentCommit, revWalk().getObjectReader()));
                try {
                    visitor.visit(entry);
                } catch (CancelledException ce) {
                    break;
                }
                maxDepth --;
            } else if (revision > endRevision) {
                break;
            }
            // Reaching LAST_REF ends the walk even if more links exist.
            if (maxDepth == 0 || currentCommit.getId().equals(lastRevRef.getObjectId())) {
                break;
            }
            ObjectId nextCommitOid = nextRef(ASCENDING_REF, currentCommit.getId(), true);
            if (nextCommitOid != null) {
                currentCommit = revWalk().parseCommit(nextCommitOid);
            } else {
                currentCommit = null;
            }
        }
        clearRef(ASCENDING_REF);
    }

    private void walkDescending(long startRevision, long endRevision, long maxDepth, RevisionVisitor visitor) throws IOException {
        Ref lastRevRef = repository().getRef(LAST_REF);
        Ref firstRevRef = repository().getRef(FIRST_REF);
        if (lastRevRef == null || firstRevRef == null) {
            return;
        }
        RevCommit currentCommit = revWalk().parseCommit(lastRevRef.getObjectId());
        while (currentCommit != null && maxDepth != 0) {
            long revision = HistoryCodec.revisionOf(currentCommit);
            // Mirrors the ascending walk: commits above startRevision are passed over, and the
            // first one below endRevision ends it.
            if (revision <= startRevision && revision >= endRevision) {
                CommitInfo entry = new CommitInfo(currentCommit, revision, HistoryCodec.locationOf(currentCommit, revWalk().getObjectReader()));
                try {
                    visitor.visit(entry);
                } catch (CancelledException ce) {
                    break;
                }
                maxDepth --;
            } else if (revision < endRevision) {
                break;
            }
            // The walk stops at FIRST_REF even if that commit has a parent.
            if (maxDepth == 0 || currentCommit.getId().equals(firstRevRef.getObjectId())) {
                break;
            }
            if (currentCommit.getParentCount() > 0) {
                currentCommit = revWalk().parseCommit(currentCommit.getParent(0).getId());
            } else {
                currentCommit = null;
            }
        }
    }

    private void fetchLogEntries(long startRevision, long endRevision, ISVNLogEntryHandler handler) {
        new PathDiscovery(getLocation(), handler, connector).discover(startRevision, endRevision);
    }

    @SneakyThrows
    private long getHeadRevision() {
        // The session is closed in finally whether or not the lookup succeeds; SVN errors are
        // wrapped as TranslatorException.
        SVNRepository repos = null;
        try {
            repos = connector.createRepository(getLocation().getUrl());
            return repos.getLatestRevision();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repos != null) {
                repos.closeSession();
            }
        }
    }

    private static SVNLogEntry createLogEntry(long revision) {
        return new SVNLogEntry(new HashMap<String, SVNLogEntryPath>(), revision, "", new Date(), "");
    }
}
