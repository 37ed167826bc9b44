/*
 * A hint key built from a commit's author and committer identities, which turns them into weighted
 * branch candidates. resolveEntries() runs addEntries() for the author and then for the committer,
 * unless the committer equals the author. Each identity can yield a full-name candidate and a
 * short-name candidate, and both are resolved through the owning provider's repository object.
 * Equality and hashing use only the two identities.
 */
package org.tmatesoft.translator.authors;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.sync2.RepositoryLayout;

class AuthorPair implements HintKey {

    @Nullable private final AuthorKey author;
    @Nullable private final AuthorKey committer;
    final AuthorProvider provider;

    AuthorPair(AuthorProvider provider, AuthorKey author, AuthorKey committer) {
        this.provider = provider;
        this.author = author;
        this.committer = committer;
    }

    public EntryKind getKind() {
        return EntryKind.AUTHOR;
    }

    /**
     * Returns a new list on each call, with up to two candidates per identity. The list is empty
     * when neither identity yields a candidate. The layout argument is not read.
     */
    @NotNull
    public List resolveEntries(RepositoryLayout layout) {
        final List candidates = new ArrayList(4);
        if (author != null) {
            addEntries(author, candidates);
        }
        // Skipping a committer that equals the author keeps the same candidates from being added
        // twice.
        if (committer != null && !committer.equals(author)) {
            addEntries(committer, candidates);
        }
        return candidates;
    }

    /**
     * Candidates that BranchCandidate.create() returns as null are dropped. The short name comes
     * from the repository for the identity as a PersonIdent and is skipped when that lookup gives
     * null.
     */
    private void addEntries(@NotNull AuthorKey author, @NotNull List candidates) {
        final String name = author.getName();
        if (name != null) {
            final BranchCandidate primary = BranchCandidate.create(name, HintWeight.NAME, provider.getRepository2());
            if (primary != null) {
                candidates.add(primary);
            }
        }
        final String nickname = provider.repository2.getShortName(author.toPersonIdent());
        if (nickname != null) {
            final BranchCandidate secondary = BranchCandidate.create(nickname, HintWeight.SHORT_NAME, provider.getRepository2());
            if (secondary != null) {
                candidates.add(secondary);
            }
        }
    }

    /**
     * The provider is left out of the comparison, so pairs made by different providers with equal
     * identities count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthorPair that = (AuthorPair) o;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (committer != null ? !committer.equals(that.committer) : that.committer != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = author != null ? author.hashCode() : 0;
        result = 31 * result + (committer != null ? committer.hashCode() : 0);
        return result;
    }
}
