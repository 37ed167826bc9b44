package org.tmatesoft.translator.history;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to the Git repository that caches SVN history: refs, objects and forward links. The
 * repository, walker and inserter are opened on first use and released by reset().
 * <p>
 * Forward links (commit to its child) are kept in memory per link ref name. They are recorded as
 * commits are written, and rebuilt on demand from the first-parent chains of the commit refs that
 * share the link ref's namespace.
 */
public class GitHistoryBase extends DelegatingHistoryListener {

    @NotNull
    private final File gitDir;
    private Repository repository;
    private RevWalk revWalk;
    private ObjectInserter inserter;
    private final Map<String, Map<ObjectId, ObjectId>> links = new HashMap<String, Map<ObjectId, ObjectId>>();

    public GitHistoryBase(@NotNull File gitDir) {
        this.gitDir = gitDir;
    }

    @NotNull
    protected Repository repository() throws IOException {
        if (repository == null) {
            repository = new RepositoryBuilder().setGitDir(gitDir).setMustExist(true).build();
        }
        return repository;
    }

    @NotNull
    protected RevWalk revWalk() throws IOException {
        if (revWalk == null) {
            revWalk = new RevWalk(repository());
        }
        return revWalk;
    }

    @NotNull
    protected ObjectInserter inserter() throws IOException {
        if (inserter == null) {
            inserter = repository().newObjectInserter();
        }
        return inserter;
    }

    /**
     * The object the ref points at, or null when there is no such ref.
     */
    @Nullable
    protected ObjectId readRef(@NotNull String name) throws IOException {
        Ref ref = repository().getRef(name);
        return ref == null ? null : ref.getObjectId();
    }

    /**
     * The revision of the commit the ref points at, or -1 when there is no such ref.
     */
    protected long readRevision(@NotNull String name) throws IOException {
        ObjectId id = readRef(name);
        return id == null ? -1 : HistoryCodec.revisionOf(revWalk().parseCommit(id));
    }

    /**
     * Points the ref at newId, or deletes it when newId is null. A non-null expectedOld must match
     * the ref's current value.
     */
    protected void updateRef(@NotNull String name, @Nullable ObjectId expectedOld, @Nullable ObjectId newId) throws IOException {
        if (newId == null && repository().getRef(name) == null) {
            return;
        }
        inserter().flush();
        RefUpdate update = repository().updateRef(name);
        if (expectedOld != null) {
            update.setExpectedOldObjectId(expectedOld);
        }
        update.setForceUpdate(true);
        RefUpdate.Result result;
        if (newId == null) {
            result = update.delete(revWalk());
        } else {
            update.setNewObjectId(newId);
            result = update.update(revWalk());
        }
        switch (result) {
            case REJECTED:
            case LOCK_FAILURE:
            case IO_FAILURE:
                throw new IOException("Failed to update ref '" + name + "': " + result);
            default:
        }
    }

    /**
     * Records the forward link from one commit to the next under the link ref name. With create
     * false the link is recorded only when links for that name are already held.
     */
    protected void updateRef(@NotNull String linkRef, @NotNull ObjectId from, @NotNull ObjectId to, boolean create) {
        Map<ObjectId, ObjectId> map = links.get(linkRef);
        if (map == null && create) {
            map = new HashMap<ObjectId, ObjectId>();
            links.put(linkRef, map);
        }
        if (map != null) {
            map.put(from.copy(), to.copy());
        }
    }

    /**
     * The commit that follows the given one under the link ref name, or null. With build true,
     * links not held in memory are rebuilt first.
     */
    @Nullable
    protected ObjectId nextRef(@NotNull String linkRef, @NotNull ObjectId from, boolean build) throws IOException {
        Map<ObjectId, ObjectId> map = links.get(linkRef);
        if (map == null && build) {
            map = buildLinks(linkRef);
            links.put(linkRef, map);
        }
        return map == null ? null : map.get(from);
    }

    /**
     * Deletes the ref of that name; with dropLinks, the links held under it go as well.
     */
    protected void removeRef(@NotNull String name, boolean dropLinks) throws IOException {
        if (dropLinks) {
            clearRef(name);
        }
        updateRef(name, null, null);
    }

    /**
     * Forgets the links held under the link ref name.
     */
    protected void clearRef(@NotNull String linkRef) {
        links.remove(linkRef);
    }

    /**
     * Releases the repository, walker and inserter, and forgets all links.
     */
    public void reset() {
        links.clear();
        if (inserter != null) {
            inserter.release();
            inserter = null;
        }
        if (revWalk != null) {
            revWalk.release();
            revWalk = null;
        }
        if (repository != null) {
            repository.close();
            repository = null;
        }
    }

    private Map<ObjectId, ObjectId> buildLinks(@NotNull String linkRef) throws IOException {
        Map<ObjectId, ObjectId> map = new HashMap<ObjectId, ObjectId>();
        String namespace = linkRef.substring(0, linkRef.lastIndexOf('/') + 1);
        for (Ref ref : repository().getRefDatabase().getRefs(namespace).values()) {
            RevObject object = revWalk().parseAny(ref.getObjectId());
            if (object.getType() != Constants.OBJ_COMMIT) {
                continue;
            }
            RevCommit commit = (RevCommit) object;
            while (commit.getParentCount() > 0) {
                checkCancelled();
                RevCommit parent = revWalk().parseCommit(commit.getParent(0));
                if (map.containsKey(parent)) {
                    break;
                }
                map.put(parent.copy(), commit.copy());
                commit = parent;
            }
        }
        return map;
    }
}
