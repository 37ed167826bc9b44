/*
 * Supplies the author and committer identities used for a branch commit and for a merge, and any
 * of them may be null. The DEFAULT implementation takes every identity from the commit's person,
 * and for a merge from the merge commit's person.
 */
package org.tmatesoft.translator.commit;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.RefName;

public interface AuthorProvider {
    static AuthorProvider DEFAULT = new AuthorProvider() {
        @Nullable
        public PersonIdent getAuthor(@NotNull RefName branch, @NotNull CommitInfo commit) {
            return commit.getPerson();
        }

        @Nullable
        public PersonIdent getCommitter(@NotNull RefName branch, @NotNull CommitInfo commit) {
            return commit.getPerson();
        }

        @Nullable
        public PersonIdent getAuthorForMerge(RefName branch, @NotNull CommitInfo commit, @NotNull CommitInfo mergeCommit) {
            // Ignores commit and reuses getAuthor on the merge commit, so the merge gets the
            // merged commit's person.
            return getAuthor(branch, mergeCommit);
        }
    };

    @Nullable
    PersonIdent getAuthor(@NotNull RefName branch, @NotNull CommitInfo commit);

    @Nullable
    PersonIdent getCommitter(@NotNull RefName branch, @NotNull CommitInfo commit);

    @Nullable
    PersonIdent getAuthorForMerge(RefName branch, @NotNull CommitInfo commit, @NotNull CommitInfo mergeCommit);
}
