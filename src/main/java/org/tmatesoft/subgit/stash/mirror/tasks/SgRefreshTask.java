/*
 * For repositories in an external stage, this task reads every ref in the repository's Git
 * repository through JGit. It builds one update per ref with equal old and new ids. It then hands
 * the whole list to the mirror service's forceRepositoryRefresh. The base task's runSecurely runs
 * first, and the Git repository is closed before the refresh call.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.atlassian.stash.user.EscalatedSecurityContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.translator.hook.RefUpdate2;

public class SgRefreshTask extends SgRepositoryTask {
    public SgRefreshTask(SgTaskScheduler scheduler, String name,
                         SgMirrorScope scope, long timeToRun,
                         Object taskParameters, SgMirrorService mirrorService,
                         EscalatedSecurityContext context)
    {
        super(scheduler, name, scope, timeToRun, taskParameters, mirrorService, context);
    }

    @Override
    protected EnumSet getApplicableStages() {
        // The task applies only to the EXTERNAL_LOCAL and EXTERNAL_REMOTE stages.
        return EnumSet.of(SgMirrorStage.EXTERNAL_LOCAL, SgMirrorStage.EXTERNAL_REMOTE);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);
        updateAllReferences();
    }
    private void updateAllReferences() {
        // A new Git repository handle is opened on each call. The finally block closes it even if
        // reading refs throws, and in that case no refresh is requested.
        org.eclipse.jgit.lib.Repository gitRepo = getMirrorService().createGitRepository(getRepositoryDirectory());
        List<RefUpdate2> refEditScripts = new ArrayList<RefUpdate2>();
        try {
            Map<String, Ref> refs = gitRepo.getAllRefs();
            for (String refName : refs.keySet()) {
                // A null result from SkipRecord.fromObjectId is replaced by SkipRecord.zero(). Old and new ids are the same value,
                // so each script describes the ref as unchanged.
                SkipRecord refId = SkipRecord.fromObjectId(refs.get(refName).getObjectId());
                refEditScripts.add(new RefUpdate2(GitRef.create(refName), refId == null ? SkipRecord.zero() : refId, refId == null ? SkipRecord.zero() : refId));
            }
        } finally {
            gitRepo.close();
        }
        // Runs after the repository is closed and uses only the collected list. Because getAllRefs
        // has unique keys, each ref appears once; for example, three refs give three updates.
        getMirrorService().forceRepositoryRefresh(getRepository(), refEditScripts);
    }
}
