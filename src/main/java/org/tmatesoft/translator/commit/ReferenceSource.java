/*
 * Read-only view of one change source: its commit range, branch change, revision number, message,
 * author and an optional merge-info update that may be null.
 */
package org.tmatesoft.translator.commit;

import com.gitsvn.core.git.repository.MergeInfoUpdate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.planner.BranchChange;

public interface ReferenceSource {

    @NotNull
    CommitRange getBranch();

    @NotNull
    BranchChange getBranchModification();

    long getRevisionNumber();

    String getMessage();

    String getAuthor();

    @Nullable
    MergeInfoUpdate getMergeInfoUpdate();
}
