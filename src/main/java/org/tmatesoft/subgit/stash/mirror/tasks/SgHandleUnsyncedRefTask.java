/*
 * Applies user-requested actions to unsynced refs in a mirror that is INSTALLED or PAUSED,
 * choosing between deletion and restoration by the task's name. For a restore, runSecurely extends
 * the requested set with other unsynced refs whose commits are reachable from it. It renames refs
 * to their target names only when the mirror is PAUSED, and it records a RefUpdate2 in refDeltas
 * for each restored ref whose delta can be built. postRunSecurely then passes those deltas on: it
 * schedules a push task when the mirror is INSTALLED and forces a repository refresh when it is
 * PAUSED.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.shared.lib.core.errors.MalformedDataException;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.atlassian.stash.user.EscalatedSecurityContext;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.SgUnsyncedRef;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;

/**
 * Restores or removes unsynced ref as requested in mirror settings.
 */
public class SgHandleUnsyncedRefTask extends SgRepositoryTask {
    
    /**
     * Filled by runSecurely and read by postRunSecurely, so it must be populated before the
     * post-run step. It holds RefUpdate2 values despite the raw type.
     */
    private final Set refDeltas = new HashSet();

    protected SgHandleUnsyncedRefTask(SgTaskScheduler scheduler, String id, SgMirrorScope scope, long ms, Object parameters, SgMirrorService service, EscalatedSecurityContext context) {
        super(scheduler, id, scope, ms, parameters, service, context);
    }

    /**
     * Returns false for every task passed in.
     */
    public boolean shouldCancel(SgTask task) {
        return false;
    }
    
    protected EnumSet getApplicableStages() {
        // postRunSecurely branches on these same two stages.
        return EnumSet.of(SgMirrorStage.INSTALLED, SgMirrorStage.PAUSED);
    }
    
    @SneakyThrows
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);
        
        SgSettingsSnapshot userSettings = getUserSettings();
        
        SgUnsyncedRef[] requestedRefs = (SgUnsyncedRef[]) userSettings.get(SgMirrorOption.UNSYNCED_REFS_COMMANDS);
        // With no requested commands the method returns before opening the Git repository and
        // without clearing the message.
        if (requestedRefs == null || requestedRefs.length == 0) {
            return;
        }
        
        Repository git = getMirrorService().createGitRepository(getRepositoryDirectory());
        
        try {
            Set<SgUnsyncedRef> onlyToBeRestored = new HashSet<SgUnsyncedRef>();
            
            for (SgUnsyncedRef ref : requestedRefs) {
                // The action comes from the task name. "unsynced-remove" deletes each requested
                // ref at once, "unsynced-restore" only collects refs here, and any other name
                // leaves them alone. For removal, a failing ref stops the loop after the earlier
                // refs have already been deleted.
                if ("unsynced-remove".equals(getName())) {
                    removeReference(git, ref.getRef());
                } else if ("unsynced-restore".equals(getName())) {
                    // A single existing target aborts the whole restore before anything is
                    // renamed, because renaming happens only after this loop.
                    if (git.getRef(ref.getTargetRef()) != null) {
                        throw new SgException("Reference '" + ref.getTargetRef() + "' already exists");
                    }
                    if (!onlyToBeRestored.contains(ref)) {
                        onlyToBeRestored.add(ref);
                        AppLogger.getLogger().info("ref '" + ref.getRef() + "' explicitly included into restore set.");
                    }
                }
            }
            
            if (!onlyToBeRestored.isEmpty()) {
                setProgressMessage("Collecting references to restore...", 100);
                
                // Candidates come from the full unsynced list in the task's settings snapshot, not
                // from the user settings that supplied the requests.
                SgUnsyncedRef[] allUnsynced = (SgUnsyncedRef[]) settings.get(SgMirrorOption.UNSYNCED_REFS);
                
                boolean someRefWasAdded = false;
                // Passes repeat until one adds nothing. A pass considers only refs not yet in the
                // set whose target name is free, both by the targetExists() flag and in the
                // repository. Each productive pass adds at least one ref, so the loop ends after
                // at most allUnsynced.length + 1 passes.
                do {
                    someRefWasAdded = false;
                    for (SgUnsyncedRef gitRef : allUnsynced) {
                        if (!onlyToBeRestored.contains(gitRef)) {
                            if (!gitRef.targetExists() &&
                                git.getRef(gitRef.getTargetRef()) == null
                                ) {
                                if (isReachableFromAny(git, onlyToBeRestored, gitRef)) {
                                    onlyToBeRestored.add(gitRef);
                                    someRefWasAdded = true;
                                    AppLogger.getLogger().info("ref '" + gitRef.getRef() + "' implicitly included into restore set.");
                                }
                            }
                        }
                    }
                    if (!someRefWasAdded) AppLogger.getLogger().info("no more referenced to consider");
                } while (someRefWasAdded);
                
                
                setProgressMessage("Restoring references...", 100);
                
                for (SgUnsyncedRef ref : onlyToBeRestored) {
                    // Only a PAUSED mirror has refs renamed locally here. When INSTALLED, the ref
                    // is left as it is and only its delta is recorded for the push that
                    // postRunSecurely schedules.
                    if (getStage() == SgMirrorStage.PAUSED)
                        git.renameRef(ref.getRef(), ref.getTargetRef()).rename();

                    //we also need to prepare ref deltas that will be sent in postRunSecurely
                    RefUpdate2 refDelta = createRenameRefDelta(ref);
                    // A null delta is skipped, so that ref is still renamed when PAUSED but is
                    // never reported.
                    if (refDelta != null) this.refDeltas.add(refDelta);
                }
            }
        } finally {
            // Closing in finally also covers the SgException thrown for an existing target or a
            // failed deletion.
            git.close();
        }
        
        setMessage(null);
    }
    
    private boolean isReachableFromAny(Repository git, Set<SgUnsyncedRef> restored, SgUnsyncedRef searchedRef) {
        // One walk starts from the commits of every ref in the set and scans their history,
        // without retaining bodies, until the searched commit appears. A miss therefore walks
        // everything reachable from the set, and an IOException during the walk counts as not
        // reachable.
        ObjectId searchedId = ObjectId.fromString(searchedRef.getCommitId());
        RevWalk revisions = new RevWalk(git);
        Set revisionsToLook = new HashSet();
        
        for (SgUnsyncedRef ref : restored) {
            RevCommit start = revisions.lookupCommit(ObjectId.fromString(ref.getCommitId()));
            if (start != null) revisionsToLook.add(start);
        }
        
        try {
            revisions.markStart(revisionsToLook);
            revisions.setRetainBody(false);

            for (RevCommit commit : revisions) {
                if (commit.getId().equals(searchedId)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
            return false;
        } finally {
            revisions.dispose();
        }
    }

    protected void postRunSecurely(SgSettingsSnapshot settingsSnapshot) {
        super.postRunSecurely(settingsSnapshot);
        
        if (!this.refDeltas.isEmpty()) {
            //dump deltas
            for (Object refDeltaObj : this.refDeltas) {
                RefUpdate2 refDelta = (RefUpdate2) refDeltaObj;             
                AppLogger.getLogger().info("will send ref delta: " + refDelta);
            }
        }
        
        // Only an INSTALLED mirror with deltas schedules a "push" task that carries the deltas,
        // with SYNC_WITH_DELTAS and then SYNC registered for INSTALLED. A PAUSED mirror with
        // deltas forces a refresh with the same deltas instead, and with no deltas neither
        // happens.
        if (getStage() == SgMirrorStage.INSTALLED &&
            !refDeltas.isEmpty()
            ) {
            SgPushTaskParameters pushParameters = SgPushTaskParameters
                    .builder()
                    
                    .setRefDeltas(refDeltas)
                    .setConsole(getMirrorService().getDummyConsole())
                    
                    .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC_WITH_DELTAS)
                    .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC)
                    
                    .build();
            
            getScheduler().schedule(getScope(), "push", -1L, pushParameters);
        } else if (getStage() == SgMirrorStage.PAUSED && !refDeltas.isEmpty()) {
            getMirrorService().forceRepositoryRefresh(getRepository(), refDeltas);
        }
    }
    
    private RefUpdate2 createRenameRefDelta(SgUnsyncedRef unsyncedRef) {
        try {
            // The delta names the restore target, with SkipRecord.zero() passed as newId and the
            // parsed commit id as oldId. A null parse result, or an IllegalArgumentException from
            // parsing or from ref creation, yields null, which the caller skips.
            SkipRecord oldId = SkipRecord.parse(unsyncedRef.getCommitId());
            GitRef newRef = GitRef.create(unsyncedRef.getTargetRef());
            
            if (oldId == null) return null;
            
            SkipRecord newId = SkipRecord.zero();
            
            return new RefUpdate2(newRef, newId, oldId);
        } catch (IllegalArgumentException e) {
            AppLogger.getLogger().info(e);
            return null;
        }
    }
    
    private void removeReference(Repository git, String ref) throws IOException {
        RefUpdate rm = null;
        
        try {
            // A missing ref raises SgException rather than being ignored. Deletion is forced, and
            // only FORCED or FAST_FORWARD count as success; any other result throws.
            if (git.getRef(ref) == null) {
                throw new SgException("'" + ref + "' does not exist");
            }
            
            rm = git.updateRef(ref);
            if (rm != null) {
                rm.setForceUpdate(true);
                RefUpdate.Result result = rm.delete();
                
                if (result != RefUpdate.Result.FORCED && result != RefUpdate.Result.FAST_FORWARD) {
                    throw new SgException("Failed to delete reference: " + result);
                }
                
                AppLogger.getLogger().info("reference '" + ref + "' deleted, result: " + result);
            }
        } catch (IOException e) {
            AppLogger.getLogger().info("failed to delete reference '" + ref + "'");
            AppLogger.getLogger().info(e);
            throw e;
        }
    }
    
}
