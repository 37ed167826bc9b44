/*
 * Wraps a commit id with data looked up on demand through a TranslationContext: the parsed
 * RevCommit, the CommitEntry from its commit index, and a CommitInfo for the first parent. The
 * parent object is created once and reused, so parent-side getters share its caches. The RevCommit
 * is loaded at most once even when the lookup gives null, while a missing CommitEntry is looked up
 * again on each call.
 */
package org.tmatesoft.translator.commit;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.gitsvn.core.git.repository.CommitEntry;
import com.gitsvn.core.git.repository.PathEntry;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.SearchOrder;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Lazily loaded view of a commit and its first parent.
 */
public class CommitInfo {

    private final TranslationContext repository;

    private final SkipRecord commitId;

    private boolean revCommitLoaded;

    private RevCommit revCommit;

    private CommitEntry commitEntry;

    private CommitInfo parent;

    public CommitInfo(TranslationContext repository, SkipRecord commitId) {
        this.repository = repository;
        this.commitId = commitId;
        this.revCommitLoaded = false;
    }

    public SkipRecord getCommitId() {
        return commitId;
    }

    /**
     * Null for a commit without parents; otherwise the id of the first parent only.
     */
    public SkipRecord getParentId() {
        return getRevCommit().getParentCount() == 0
                ? null
                : SkipRecord.fromObjectId(getRevCommit().getParent(0));
    }

    /**
     * Null when no RevCommit could be loaded, as for an instance with a null id.
     */
    public SkipRecord getTreeId() {
        return getRevCommit() == null ? null : SkipRecord.fromObjectId(getRevCommit().getTree());
    }

    public SkipRecord getParentTreeId() {
        return getParent2() == null ? null : getParent2().getTreeId();
    }

    /**
     * Looks up the commit entry, then the path entry for its path, and returns that entry's root
     * info; a miss at either step gives null.
     */
    public RootInfo getFileId() {
        CommitEntry commitEntry = loadCommitEntry();
        if (commitEntry == null) {
            return null;
        }

        PathEntry pathEntry = getRepositoryField().findPathEntry(commitEntry.getPath());
        return pathEntry == null ? null : pathEntry.getRootInfo();
    }

    public RootInfo getParentFileId() {
        return getParent2() == null ? null : getParent2().getFileId();
    }

    /**
     * Returns -1 when no commit entry is found.
     */
    public long getTimestamp() {
        CommitEntry commitEntry = loadCommitEntry();
        return commitEntry == null ? -1L : commitEntry.getTimestamp();
    }

    public long getParentTimestamp() {
        return getParent2() == null ? -1L : getParent2().getTimestamp();
    }

    public String getMessage() {
        return getRevCommit().getFullMessage();
    }

    public String getAuthorName(SearchOrder authors) {
        return authors.getShortName(getRevCommit().getAuthorIdent());
    }

    private TranslationContext getRepositoryField() {
        return repository;
    }

    private SkipRecord getCommitIdRaw() {
        return commitId;
    }

    /**
     * Never returns null; for a root commit the parent has a null id, so its tree id and file id
     * are null and its timestamp is -1.
     */
    public CommitInfo getParent2() {
        if (parent == null) {
            parent = createParent();
        }
        return parent;
    }

    private CommitInfo createParent() {
        return new CommitInfo(getRepositoryField(), getParentId());
    }


    /**
     * Only a non-null entry is cached; a null result leads to a fresh lookup next time.
     */
    private CommitEntry loadCommitEntry() {
        if (commitEntry == null) {
            commitEntry = lookupCommitEntry();
        }
        return commitEntry;
    }

    private CommitEntry lookupCommitEntry() {
        SkipRecord commit = getCommitIdRaw();
        if (commit == null) {
            return null;
        }
        return repository.getCommitIndex().findEntry(commit);
    }

    // The loaded flag lets a null lookup result be cached as well.
    private RevCommit getRevCommit() {
        if (!revCommitLoaded) {
            revCommitLoaded = true;
            revCommit = loadRevCommit();
        }
        return revCommit;
    }

    private RevCommit loadRevCommit() {
        if (getCommitIdRaw() == null) {
            return null;
        }
        return getRepositoryField().parseCommit(getCommitIdRaw());
    }
}
