/*
 * Collects the author names of Git commits whose commit time lies between startTime and endTime,
 * both ends inclusive. write walks commits newest first from the starts that getStarts gives.
 * These are the ref index's commit ids when one is set. Otherwise they are the resolved commit of
 * every Git ref outside refs/svn/ and refs/notes/. Without setters, the range runs from the epoch
 * to the moment the report object was created.
 */
package org.tmatesoft.translator.sync2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.TranslationContext;
import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.core.layout.CommitAuthorCollector;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Counts the authors of the Git commits made between the start and end time, reachable from the
 * commits of the ref index, or from every ref when there is none.
 */
public class UnsyncedReport {

    @NotNull
    private final TranslationContext context;
    @Nullable
    private RefIndex refIndex;
    @NotNull
    private Date startTime = new Date(0);
    @NotNull
    private Date endTime = new Date();

    public UnsyncedReport(@NotNull TranslationContext context) {
        this.context = context;
    }

    public void setRefIndex(@Nullable RefIndex refIndex) {
        this.refIndex = refIndex;
    }

    public void setStartTime(@NotNull Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(@NotNull Date endTime) {
        this.endTime = endTime;
    }

    /** Adds the author of each commit in the time range to the collector. */
    @SneakyThrows
    public void write(@NotNull CommitAuthorCollector authors) {
        // The walk reads from the context's repository and is released in finally, also when
        // reading fails.
        RevWalk walk = new RevWalk(context.getRepository());
        try {
            // Sorting newest first is what lets the loop below stop at the first commit older than
            // the start.
            walk.sort(RevSort.COMMIT_TIME_DESC);
            for (SkipRecord start : getStarts()) {
                try {
                    walk.markStart(walk.parseCommit(start.getId()));
                } catch (IncorrectObjectTypeException notCommit) {
                    // tags of trees or blobs have no author to count
                } catch (MissingObjectException missing) {
                    // a ref to a lost object has no author to count
                }
            }
            long start = startTime.getTime();
            long end = endTime.getTime();
            for (RevCommit commit = walk.next(); commit != null; commit = walk.next()) {
                // Commit time is in seconds and Date in milliseconds. Multiplying by 1000L keeps
                // the product a long: 1,700,000,000 s becomes 1,700,000,000,000 ms, which would
                // overflow an int.
                long time = commit.getCommitTime() * 1000L;
                if (time < start) {
                    break;
                }
                // Commits newer than the end are skipped but the walk goes on, since older commits
                // may still fall in range.
                if (time <= end) {
                    authors.addAuthor(commit.getAuthorIdent().getName());
                }
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to read commits of '%s'", context.getRepository().getDirectory());
        } finally {
            walk.release();
        }
    }

    @NotNull
    private Collection<SkipRecord> getStarts() throws CoreException {
        // A set ref index is used as it is, with no filtering by ref name.
        if (refIndex != null) {
            return refIndex.getCommitIds();
        }
        List<SkipRecord> starts = new ArrayList<SkipRecord>();
        for (GitRef ref : context.getGitRefs()) {
            // Refs that resolve to no commit are left out.
            SkipRecord commit = context.resolveRef(ref);
            if (commit != null && !ref.startsWith("refs/svn/") && !ref.startsWith("refs/notes/")) {
                starts.add(commit);
            }
        }
        return starts;
    }
}
