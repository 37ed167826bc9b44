/*
 * Produces author hints for commits: createHintKey() turns the commit's author and committer into
 * interned keys and wraps them in an AuthorPair that points back at this provider. The pair later
 * uses this provider's repository object to resolve candidate names. getAnnotation() returns the
 * same key that createHintKey() builds.
 */
package org.tmatesoft.translator.authors;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.Hint;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import com.bridge.core.lib.translation.SearchOrder;

public class AuthorProvider extends AbstractHintProvider {

    private static final int CACHE_CAPACITY = 64;
    /**
     * The interning cache holds at most 0x1000 keys. Beyond that it drops the least recently
     * accessed key.
     */
    private static final int MAX_ENTRIES = 0x1000;
    private static final float LOAD_FACTOR = 0.75f;
    private static final float THRESHOLD = 0.75f;
    final SearchOrder repository2;
    private final LruCache cache;

    public AuthorProvider(SearchOrder repository2, RepositoryLayout layout) {
        super(layout);
        this.repository2 = repository2;
        this.cache = new LruCache(CACHE_CAPACITY, MAX_ENTRIES, LOAD_FACTOR);
    }

    @Override
    public EntryKind getKind() {
        return EntryKind.AUTHOR;
    }

    @Override
    protected float getThreshold() {
        return THRESHOLD;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    public HintKey createHintKey(CommitInfo commit, int expected) {
        final AuthorKey author = toAuthor(commit.getAuthor());
        final AuthorKey committer = toAuthor(commit.getCommitter());
        if (author == null && committer == null) {
            return null;
        }
        return new AuthorPair(this, author, committer);
    }

    @Nullable
    private AuthorKey toAuthor(PersonIdent identity) {
        if (!hasIdentity(identity)) {
            return null;
        }
        final AuthorKey author = new AuthorKey(identity.getName(), identity.getEmailAddress());
        return cache.intern(author);
    }

    /**
     * An identity counts if it is non-null and has either a name or an email address.
     */
    private static boolean hasIdentity(PersonIdent identity) {
        if (identity == null) {
            return false;
        }
        return identity.getName() != null || identity.getEmailAddress() != null;
    }

    @Override
    public Hint getAnnotation(CommitInfo commit, int expected) {
        return createHintKey(commit, expected);
    }


}
