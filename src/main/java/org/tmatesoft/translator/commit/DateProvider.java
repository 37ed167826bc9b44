/*
 * Supplies the date for a branch commit, for an update and for a merge, none of them null. The
 * DEFAULT implementation uses the commit's own date for the first two and the merge commit's date
 * for merges.
 */
package org.tmatesoft.translator.commit;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.RefName;

public interface DateProvider {
    static DateProvider DEFAULT = new DateProvider() {
        @NotNull
        public Date getDate(@NotNull RefName branch, @NotNull CommitInfo commit) {
            return commit.getDate();
        }

        @NotNull
        public Date getUpdateDate(@NotNull RefName branch, @NotNull CommitInfo commit) {
            return commit.getDate();
        }

        @NotNull
        public Date getDateForMerge(@NotNull RefName branch, @NotNull CommitInfo commit, @NotNull CommitInfo mergeCommit) {
            // The branch and commit arguments are ignored here; only the merged commit's date
            // counts.
            return mergeCommit.getDate();
        }
    };

    @NotNull
    Date getDate(@NotNull RefName branch, @NotNull CommitInfo commit);

    @NotNull
    Date getUpdateDate(@NotNull RefName branch, @NotNull CommitInfo commit);

    @NotNull
    Date getDateForMerge(@NotNull RefName branch, @NotNull CommitInfo commit, @NotNull CommitInfo mergeCommit);
}
