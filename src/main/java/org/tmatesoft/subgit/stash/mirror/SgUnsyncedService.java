package org.tmatesoft.subgit.stash.mirror;

import com.atlassian.stash.repository.Repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.RepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync2.ChangeSet;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.sync2.CommitBatch;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Lists the commits of a mirrored repository that could not be sent to Subversion and were moved
 * aside to unsynced refs.
 */
public class SgUnsyncedService {

    /**
     * Reads the unsynced commits the mirror recorded for the repository; a target counts as
     * existing when the repository still has that ref.
     */
    @NotNull
    public List<SgUnsyncedRef> loadConflicts(@NotNull Repository repository, @NotNull GitLocation location) throws TranslatorException {
        List<SgUnsyncedRef> result = new ArrayList<SgUnsyncedRef>();
        List<?> checks = location.listRefs();
        if (checks.isEmpty()) {
            return result;
        }

        org.eclipse.jgit.lib.Repository git = null;
        try {
            git = new RepositoryBuilder().setBare().setGitDir(location.getGitPath()).build();
            for (Object check : checks) {
                for (Object item : ((CommitBatch) check).getItems()) {
                    ChangeSet commit = (ChangeSet) item;
                    String target = String.valueOf(commit.getOriginalRef());
                    result.add(new SgUnsyncedRef(String.valueOf(commit.getUnsyncedRef()), target,
                            String.valueOf(commit.getCommitId()), git.getRef(target) != null));
                }
            }
        } catch (IOException e) {
            throw TranslatorException.create(e, "Failed to read unsynced refs of '%s'", repository.getName());
        } finally {
            if (git != null) {
                git.close();
            }
        }
        return result;
    }
}
