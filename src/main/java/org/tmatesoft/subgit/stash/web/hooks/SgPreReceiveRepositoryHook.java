/*
 * Connects repository events to mirror tasks. onReceive runs a push task and waits for it,
 * rejecting the push if the task fails. The branch, pull request and merge listeners schedule push
 * tasks with stage-specific commands and do not wait. Deletion requests run an uninstall task and
 * cancel the deletion if it fails, and a repository move schedules a repositoryMoved task. Every
 * push goes through runPushTask. It skips repositories that have no id or are not active mirrors,
 * turns RefChange objects into RefUpdate2 deltas, and maps the finished task state either to an
 * SgException or to a log line.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import com.shared.lib.core.errors.MalformedDataException;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.atlassian.event.api.EventListener;
import com.atlassian.stash.event.ProjectDeletionRequestedEvent;
import com.atlassian.stash.event.RepositoryDeletionRequestedEvent;
import com.atlassian.stash.event.RepositoryModifiedEvent;
import com.atlassian.stash.event.RepositoryRefsChangedEvent;
import com.atlassian.stash.event.pull.PullRequestMergedEvent;
import com.atlassian.stash.hook.HookResponse;
import com.atlassian.stash.hook.PreReceiveHook;
import com.atlassian.stash.i18n.KeyedMessage;
import com.atlassian.stash.pull.PullRequestRef;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.RefChangeType;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.scm.git.event.GitPullRequestMergeRequestedEvent;

import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;
import org.apache.commons.io.output.WriterOutputStream;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgRepositoryFilter;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.TranslatorException;

import static org.tmatesoft.subgit.stash.mirror.SgMirrorStage.EXTERNAL_LOCAL;
import static org.tmatesoft.subgit.stash.mirror.SgMirrorStage.EXTERNAL_REMOTE;
import static org.tmatesoft.subgit.stash.mirror.SgMirrorStage.INSTALLED;
import static org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState.CANCELLED;
import static org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState.FAILED;
import static org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState.REJECTED;
import static org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState.SHUTDOWN;
import static org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState.SUCCESS;
import static org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState.TIMEOUT;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters.Command.FETCH;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters.Command.POST_RECEIVE;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters.Command.PRE_RECEIVE;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters.Command.SYNC;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters.Command.SYNC_WITH_DELTAS;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgUninstallTaskParameters.DELETE_ALL;

public class SgPreReceiveRepositoryHook implements PreReceiveHook {

    private static final String UTF_8 = "UTF-8";
    private static final Charset UTF_8_CHARSET = Charset.forName(UTF_8);
    /**
     * Buffer size for the WriterOutputStream that turns the PrintStream's UTF-8 bytes back into
     * characters for the hook response writers.
     */
    private static final int CONSOLE_BUFFER_SIZE = 512;

    /**
     * Message keys used in the KeyedMessage passed when a merge or a deletion is cancelled.
     */
    private static final String SUBGIT_PULL_REQUEST_MERGE_CANCELLED_KEY = "subgit.pull-request.mergeCancelled";
    private static final String SUBGIT_DELETION_CANCELLED_KEY = "subgit.deletionCancelled";

    private final SgMirrorService mirrorService;
    private final SgTaskScheduler taskScheduler;
    private final Logger log;

    public SgPreReceiveRepositoryHook(SgMirrorService mirrorService, SgTaskScheduler taskScheduler, SgLoggerFactory loggerFactory) {
        this.mirrorService = mirrorService;
        this.taskScheduler = taskScheduler;

        this.log = loggerFactory.getLogger("hooks");
    }

    @Override
    public boolean onReceive(@Nonnull Repository repository, @Nonnull Collection<RefChange> refChanges, @Nonnull HookResponse response) {
        ConsoleReporter console = getHookConsole(response);

        try {
            log.info("scheduling push task for [R-" + repository.getId() + "]");

            runPushTask(repository, SgPushTaskParameters.builder()
                    .setConsole(console)
                    .setRefDeltas(getRefDeltas(refChanges))

                    .addCommandFor(INSTALLED, SYNC_WITH_DELTAS)

                    .build(), true);

            return true;
        } catch (Throwable e) {
            log.info(e.getMessage(), e);

            // A null exception message is printed as the literal text "null".
            console.printError(e.getMessage() != null ? e.getMessage() : "null");

            return false;
        } finally {
            // Flushed in finally so output is pushed to the response whether the push was accepted
            // or rejected.
            console.flushStreams();
        }
    }

    @SneakyThrows
    private void runPushTask(@Nonnull Repository repository, SgPushTaskParameters params, boolean wait) {
        if (repository.getId() == null) {
            // An unsaved repository has no id, so 0 is logged in its place.
            log.info("[R-{}] push not ran for not managed repository {}", 0, repository.getName());

            return;
        }

        if (!isActiveMirror(repository)) {
            log.info("[R-{}] push not ran for not active mirror repository {} (unknown)", repository.getId(), repository.getName());

            return;
        }

        SgMirrorScope scope = SgMirrorScope.forRepository(repository);
        SgTask pushTask = taskScheduler.schedule(scope, "push", -1L, params);

        if (pushTask == null) {
            log.info("[R-{}] push not ran for not managed repository {} (unknown)", repository.getId(), repository.getName());

            return;
        }

        // HOOK_TIMEOUT is read as an Integer in seconds and multiplied by 1000 into milliseconds,
        // for example 30 gives 30000. When wait is false, -1L is passed instead.
        long waitTimeout = wait ?
                ((Integer)mirrorService.createSettings(scope).get(SgMirrorOption.HOOK_TIMEOUT)).intValue() * 1000 :
                -1L;

        log.info("waiting for push completion");

        SgTaskState state = pushTask.waitForCompletion(waitTimeout);

        log.info("push completed: " + state);

        if (state == FAILED) {
            throw new SgException(pushTask.getStatus().getMessage());
        } else if (state == CANCELLED) {
            throw new SgException("Operation cancelled");
        } else if (state == REJECTED) {
            log.info("[R-{}] push was not ran for repository {} (rejected)", repository.getId(), repository.getName());
        } else if (state == TIMEOUT) {
            // A timeout is reported as the server being busy with synchronization, and onReceive
            // shows that message to the pusher.
            throw new SgException("Server is busy with ongoing Git/SVN synchronization; try again later");
        } else if (state == SHUTDOWN) {
            log.info("[R-{}] push was not ran for repository {} (shutdown)", repository.getId(), repository.getName());
        } else if (state == SUCCESS) {
            log.info("[R-{}] push succeeded", repository.getId());
        }
    }

    @EventListener
    public void onRefChange(RepositoryRefsChangedEvent refsChanged) {
        if (refsChanged == null) {
            return;
        }

        String eventClassName = refsChanged.getClass().getSimpleName();
        if (!"BranchCreatedEvent".equals(eventClassName) &&
            !"BranchDeletedEvent".equals(eventClassName) &&
            !"PullRequestSourceBranchDeletedEvent".equals(eventClassName)) {
            return;
        }

        Repository repository = refsChanged.getRepository();
        Collection<RefChange> refChanges = refsChanged.getRefChanges();

        try {
            // Each mirror stage gets its own command pair: INSTALLED syncs with deltas and then
            // syncs, EXTERNAL_REMOTE runs pre-receive and then fetch, and EXTERNAL_LOCAL runs
            // pre-receive and then post-receive. Output goes to the dummy console, and failures
            // are only logged.
            runPushTask(repository, SgPushTaskParameters.builder()
                    .setConsole(getDevNull())
                    .setRefDeltas(getRefDeltas(refChanges))

                    .addCommandFor(INSTALLED, SYNC_WITH_DELTAS)
                    .addCommandFor(INSTALLED, SYNC)

                    .addCommandFor(EXTERNAL_REMOTE, PRE_RECEIVE)
                    .addCommandFor(EXTERNAL_REMOTE, FETCH)

                    .addCommandFor(EXTERNAL_LOCAL, PRE_RECEIVE)
                    .addCommandFor(EXTERNAL_LOCAL, POST_RECEIVE)

                    .build(), false);
        } catch (Exception ex) {
            // TranslatorException arrives undeclared, SgException is unchecked.
            log.info(ex.getMessage(), ex);
        }
    }

    @EventListener
    public void onPrePullRequestMerge(GitPullRequestMergeRequestedEvent mergeEvent) {
        try {
            SgPushTaskParameters params = SgPushTaskParameters.builder()
                    .setConsole(getDevNull())
                    .setRefDeltas(getRefDeltas(getRefChanges(mergeEvent)))

                    .addCommandFor(INSTALLED, SYNC_WITH_DELTAS)

                    .addCommandFor(EXTERNAL_REMOTE, PRE_RECEIVE)
                    .addCommandFor(EXTERNAL_LOCAL, PRE_RECEIVE)

                    .build();

            runPushTask(mergeEvent.getRepository(), params, false);
        } catch (Exception ex) {
            // TranslatorException arrives undeclared, SgException is unchecked.
            mergeEvent.cancel(createCancelMessage(mergeEvent, ex));

            refreshPullRequestState(mergeEvent);
        }
    }

    @EventListener
    public void onPullRequestMerged(PullRequestMergedEvent mergedEvent) {
        try {
            SgPushTaskParameters params = SgPushTaskParameters.builder()
                    .setConsole(getDevNull())
                    .setRefDeltas(getRefDeltas(mergedEvent.getRefChanges()))

                    .addCommandFor(EXTERNAL_LOCAL, POST_RECEIVE)

                    .build();

            runPushTask(mergedEvent.getRepository(), params, false);
        } catch (Exception ex) {
            // TranslatorException arrives undeclared, SgException is unchecked.
            log.info(ex.getMessage(), ex);
        }
    }

    @EventListener
    public void onRepositoryDeletionRequest(RepositoryDeletionRequestedEvent requestedEvent) {
        try {
            runUninstallTask(SgMirrorScope.forRepository(requestedEvent.getRepository()));
        } catch (Throwable e) {
            log.info(e.getMessage(), e);

            requestedEvent.cancel(new KeyedMessage(SUBGIT_DELETION_CANCELLED_KEY, e.getMessage(), e.getMessage()));
        }
    }

    @EventListener
    public void onProjectDeletionRequest(ProjectDeletionRequestedEvent requestedEvent) {
        try {
            runUninstallTask(SgMirrorScope.forProject(requestedEvent.getProject()));
        } catch (Throwable e) {
            log.info(e.getMessage(), e);

            requestedEvent.cancel(new KeyedMessage(SUBGIT_DELETION_CANCELLED_KEY, e.getMessage(), e.getMessage()));
        }
    }

    @EventListener
    public void onRepositoryModified(RepositoryModifiedEvent modifiedEvent) {
        log.info("repository modified event");

        Repository oldRepo = modifiedEvent.getOldValue();
        Repository newRepo = modifiedEvent.getNewValue();

        SgMirrorScope oldScope = SgMirrorScope.forRepository(oldRepo);
        SgMirrorScope newScope = SgMirrorScope.forRepository(newRepo);

        if (oldScope != null && newScope != null) {
            if (!oldScope.equals(newScope)) {
                log.info("repository moved, " +
                        "old scope: " + oldScope + ", new scope: " + newScope);

                try {
                    long timeout =
                            ((Integer)mirrorService.createSettings(oldScope).get(SgMirrorOption.HOOK_TIMEOUT)).intValue() * 1000;

                    SgTask moveRepoTask = taskScheduler.schedule(oldScope, "repositoryMoved",
                            -1L, newScope);

                    if (moveRepoTask != null) {
                        moveRepoTask.waitForCompletion(timeout);
                    }
                } catch (SgException ex) {
                    log.info(ex.getMessage(), ex);
                }
            }
        }

    }

    @SneakyThrows
    private void runUninstallTask(SgMirrorScope scope) {
        log.info("[{}] scheduling uninstall", scope);

        SgTask uninstallTask = taskScheduler.schedule(scope, "uninstall", -1L, DELETE_ALL);

        if (uninstallTask == null) {
            log.info("[{}] failed to schedule uninstall command", scope);

            throw new SgException("Failed to uninstall Subversion Mirror, cannot run uninstall");
        }

        long timeout =
                ((Integer) mirrorService.createSettings(scope).get(SgMirrorOption.HOOK_TIMEOUT)).intValue() * 1000;

        SgTaskState state = uninstallTask.waitForCompletion(timeout);

        if (state == FAILED) {
            log.info("[{}] uninstall command failed", scope);

            throw new SgException("Failed to uninstall Subversion Mirror, uninstall failed:\n" + uninstallTask.getStatus().getMessage());
        } else if (state == CANCELLED) {
            log.info("[{}] uninstall command was cancelled", scope);

            throw new SgException("Failed to uninstall Subversion Mirror, uninstall cancelled");
        } else if (state == REJECTED) {
            log.info("[{}] uninstall command was rejected", scope);
        } else if (state == TIMEOUT) {
            log.info("[{}] uninstall command failed on timeout", scope);

            throw new SgException("Failed to uninstall Subversion Mirror, uninstall command timed out");
        } else if (state == SHUTDOWN) {
            log.info("[{}] uninstall command rejected, add-on is shutting down", scope);

            throw new SgException("Failed to uninstall Subversion Mirror, Subversion Mirror add-on is shutting down");
        }
    }

    /**
     * Wraps the response's out and err writers in auto-flushing PrintStreams encoded as UTF-8. The
     * fallback differs only in that the PrintStream uses its default encoding.
     */
    private ConsoleReporter getHookConsole(HookResponse response) {
        try {
            return new ConsoleReporter(new PrintStream(new WriterOutputStream(response.out(),
                    UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true, UTF_8),
                    new PrintStream(new WriterOutputStream(response.err(),
                            UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true, UTF_8));
        } catch (UnsupportedEncodingException e) {
            return new ConsoleReporter(new PrintStream(new WriterOutputStream(response.out(),
                    UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true),
                    new PrintStream(new WriterOutputStream(response.err(),
                            UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true));
        }
    }

    @NotNull
    protected List<RefUpdate2> getRefDeltas(Collection<RefChange> refChanges) {
        List<RefUpdate2> refDeltas = new ArrayList<RefUpdate2>(refChanges.size());
        for (RefChange refChange : refChanges) {
            refDeltas.add(getRefDelta(refChange));
        }
        return refDeltas;
    }

    private RefUpdate2 getRefDelta(RefChange refChange) {
        // The ref id becomes a GitRef, and both hashes go through toObjectId, so a null or
        // unparseable hash is handled there.
        return new RefUpdate2(GitRef.create(refChange.getRefId()), toObjectId(refChange.getFromHash()), toObjectId(refChange.getToHash()));
    }

    /**
     * A null parse result becomes SkipRecord.zero(). A parse failure is rethrown with the offending string
     * in the message.
     */
    @lombok.SneakyThrows
    private SkipRecord toObjectId(String s) {
        try {
            SkipRecord commitId = SkipRecord.parse(s);
            return commitId != null ? commitId : SkipRecord.zero();
        } catch (IllegalArgumentException ex) {
            throw TranslatorException.create(ex, "Failed to parse commit ID '%s'", s);
        }
    }

    /**
     * fromRef here holds the pull request's target ref. The refresh sends an UPDATE whose from and
     * to are both its latest changeset, so the mirror re-reads that branch after a cancelled
     * merge. Errors are only logged so they cannot hide the cancellation.
     */
    private void refreshPullRequestState(GitPullRequestMergeRequestedEvent mergeEvent) {
        try {
            PullRequestRef fromRef = mergeEvent.getPullRequest().getToRef();
            Repository repository = fromRef.getRepository();

            SgRefChange refChange = new SgRefChange(fromRef.getId(),
                    fromRef.getLatestChangeset(), fromRef.getLatestChangeset(),
                    RefChangeType.UPDATE);

            mirrorService.forceRepositoryRefresh(repository, getRefDeltas(Collections.singletonList(refChange)));
        } catch (Throwable e) {
            AppLogger.getLogger().info(e);
        }
    }

    /**
     * Builds a single UPDATE on the target ref, from its latest changeset to the merge hash. For
     * example, with target at A and merge hash M, the delta is A→M on the target's ref id.
     */
    private Collection<RefChange> getRefChanges(GitPullRequestMergeRequestedEvent mergeEvent) {
        PullRequestRef fromRef = mergeEvent.getPullRequest().getToRef();

        RefChange refChange = new SgRefChange(fromRef.getId(),
                fromRef.getLatestChangeset(), mergeEvent.getMergeHash(),
                RefChangeType.UPDATE);

        return Collections.singletonList(refChange);
    }

    /**
     * A null message becomes "Unknown error". A message starting with the out-of-date push text is
     * replaced with a reload prompt, for example "Cannot merge into master due to new changes,
     * please reload the page." The same text is used for both message arguments of the
     * KeyedMessage.
     */
    private KeyedMessage createCancelMessage(GitPullRequestMergeRequestedEvent mergeEvent, Throwable e) {
        String message = e.getMessage();
        if (message == null) {
            message = "Unknown error";
        }
        //repackage message if there was an error
        if (message.trim().startsWith("Failed to push some refs to Subversion repository because they are out of date")) {
            message = "Cannot merge into " + mergeEvent.getPullRequest().getToRef().getDisplayId()
                    + " due to new changes, please reload the page.";
        }
        KeyedMessage keyedMessage = new KeyedMessage(SUBGIT_PULL_REQUEST_MERGE_CANCELLED_KEY, message, message);
        return keyedMessage;
    }

    private ConsoleReporter getDevNull() {
        return mirrorService.getDummyConsole();
    }

    /**
     * Returns false for a null repository and for any Throwable while resolving its directory or
     * checking it. In those cases the error is logged, and runPushTask skips the push instead of
     * failing.
     */
    private boolean isActiveMirror(Repository repository) {
        if (repository == null) {
            return false;
        }

        try {
            File repositoryDir = mirrorService.getApplicationPropertiesService().getRepositoryDir(repository);

            return SgRepositoryFilter.isActiveMirror(repositoryDir);
        } catch (Throwable e) {
            log.info(e.getMessage(), e);

            return false;
        }
    }

}
