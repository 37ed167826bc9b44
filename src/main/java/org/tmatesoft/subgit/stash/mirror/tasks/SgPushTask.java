/*
 * Runs the ordered command list that a push stores in SgPushTaskParameters for the current mirror
 * stage: a sync with or without the push's ref deltas, a fetch through the sync daemon, and the
 * pre- and post-receive hooks. The task is runnable only for a repository scope whose repository
 * still exists and has a readable run configuration file. During a sync it acts as the sync
 * listener: callbacks go on to a ProgressReporter that preSync creates, and several of them also
 * update the task's progress message. Text for the pushing user reaches the parameters' console
 * through println, and is dropped when there is no console.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.repository.Repository;
import lombok.SneakyThrows;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.util.Operation;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.web.hooks.SgExtendedPostReceiveHook;
import org.tmatesoft.subgit.stash.web.hooks.SgExtendedPreReceiveHook;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.daemon.ProgressReporter;
import org.tmatesoft.translator.hook.HookArgs;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.ProgressRange;
import org.tmatesoft.translator.sync.SkipCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class SgPushTask extends SgSyncTask {
    /**
     * Starts as NO_OP so that listener callbacks arriving before preSync has replaced it have
     * somewhere to go and cannot hit a null field.
     */
    private SyncListener standardSyncListener = SyncListener.NO_OP;

    public SgPushTask(SgTaskScheduler scheduler, String name,
                      SgMirrorScope scope, long timeToRun,
                      Object taskParameters, SgMirrorService mirrorService,
                      EscalatedSecurityContext context)
    {
        super(scheduler, name, scope, timeToRun, taskParameters, mirrorService, context);
    }

    /**
     * True only when the base check passes, the scope is a repository, and, inside runSecurely,
     * the repository is found by id and its run config file is readable. The lookup runs only if
     * the first two checks hold, and any Throwable, including one from runSecurely, gives false.
     */
    @Override
    public boolean isRunnable() {
        try {
            return super.isRunnable() && getScope().isRepository()
                    && runSecurely(new Operation<Boolean, Throwable>() {
                @Override
                public Boolean perform() {
                    Repository repository = getMirrorService().getRepositoryService().getById(getScope().getRepositoryId());
                    return null != repository
                            && SgFileUtil.isFileExistsAndReadable(
                                    RepositoryLayout.forDirectory(getMirrorService().getApplicationPropertiesService().getRepositoryDir(repository)).getRunConfigFile());
                }
            });
        } catch (Throwable th) {
        }

        return false;
    }

    /**
     * Returns false for every task passed in, whereas SgRepositoryMovedTask returns true for all
     * of them.
     */
    @Override
    public boolean shouldCancel(SgTask task) {
        return false;
    }

    /**
     * The taskParameters given to the constructor must be an SgPushTaskParameters, or this cast
     * throws ClassCastException.
     */
    @Override
    public SgPushTaskParameters getParameters() {
        return (SgPushTaskParameters) super.getParameters();
    }

    @Override
    protected void runSyncCommands(SgSettingsSnapshot settings) {
        setProgressMessage("Synchronizing...", 100);
        // Commands run in the order they were added for the current stage. A stage with no
        // commands gives an empty list, so nothing runs.
        for (SgPushTaskParameters.Command command : getParameters().getCommandsFor(getStage())) {
            switch (command) {
                case SYNC_WITH_DELTAS: {
                    // SYNC_WITH_DELTAS passes the push's own ref deltas, while SYNC below passes
                    // an empty list.
                    doSync(settings, getParameters().getRefDeltas());
                    break;
                }
                case SYNC: {
                    doSync(settings, Collections.emptyList());
                    break;
                }
                case PRE_RECEIVE: {
                    // A failure here is rethrown and ends the loop, so later commands do not run.
                    // Failures in FETCH and POST_RECEIVE are only logged, and the loop goes on.
                    sendPreReceive();
                    break;
                }

                case FETCH: {
                    sendFetch();
                    break;
                }
                case POST_RECEIVE: {
                    sendPostReceive();
                    break;
                }
            }
        }
    }

    @Override
    public boolean isApplicableFor(SgSettingsSnapshot settings) {
        if (super.isApplicableFor(settings)) {
            // Reads the stage from the settings snapshot passed in rather than from getStage().
            // The task applies only if the parameters hold at least one command for that stage.
            SgMirrorStage currentStage = settings.get(SgMirrorOption.STAGE);
            return !getParameters().getCommandsFor(currentStage).isEmpty();
        }

        return false;
    }

    @Override
    public void postRunSecurely(SgSettingsSnapshot settings) {
        //do nothing
    }

    private void sendFetch() {
        PlatformEnvironment platform = getMirrorService().getPlatform();

        try {
            // Opens a daemon client for this repository's directory under the name
            // "subgit-sync-daemon". The fetch uses a no-op listener, so it reports nothing to the
            // console.
            DaemonClient fetch = DaemonClient.open(getRepositoryDirectory(), platform, "subgit-sync-daemon");
            fetch.fetch(SyncListener.NO_OP);
        } catch (Throwable th) {
            // Any Throwable is logged at info level and swallowed, so a failed fetch does not stop
            // later commands.
            AppLogger.getLogger().info(th);
        }
    }

    /**
     * SneakyThrows lets the wrapped exception leave this method without a throws clause, even if
     * it is a checked type.
     */
    @SneakyThrows
    private void sendPreReceive() {
        PlatformEnvironment platform = getMirrorService().getPlatform();
        ProcessContext console = new ProcessContext(getParameters().getConsole(), platform);

        try {
            CommandLineBuilder builder = new CommandLineBuilder();
            // The hook receives a command line whose only argument is the repository's absolute
            // path. The push's ref deltas are passed to the hook constructor separately.
            builder.addArgument(getRepositoryDirectory().getAbsolutePath());

            CommandLine settings = builder.build();
            HookArgs facade = new HookArgs(settings);

            SgExtendedPreReceiveHook hook = new SgExtendedPreReceiveHook(console, facade, getParameters().getRefDeltas());
            hook.execute();

        } catch (Throwable th) {
            AppLogger.getLogger().info(th);
            // Logged and then rethrown wrapped, so runSyncCommands stops and the failure reaches
            // the caller.
            throw TranslatorException.wrap(th);
        }
    }

    /**
     * Same setup as sendPreReceive, but here any Throwable is only logged, and the remaining
     * commands still run.
     */
    private void sendPostReceive() {
        PlatformEnvironment platform = getMirrorService().getPlatform();
        ProcessContext console = new ProcessContext(getParameters().getConsole(), platform);

        try {
            CommandLineBuilder builder = new CommandLineBuilder();
            builder.addArgument(getRepositoryDirectory().getAbsolutePath());

            CommandLine settings = builder.build();
            HookArgs facade = new HookArgs(settings);

            SgExtendedPostReceiveHook hook = new SgExtendedPostReceiveHook(console, facade, getParameters().getRefDeltas());
            hook.execute();

        } catch (Throwable th) {
            AppLogger.getLogger().info(th);
        }
    }

    @Override
    protected void preSync(@NotNull LaunchConfiguration syncMessage) {
        super.preSync(syncMessage);
        // The reporter sends its text through MessageSender to println, and so to the push
        // console. This must happen before any sync callback, or those callbacks reach the NO_OP
        // listener instead.
        standardSyncListener = new ProgressReporter(new MessageSender(), syncMessage);
    }

    @Override
    public void startTranslation(@NotNull org.tmatesoft.translator.sync.TranslationStart translation) {
        super.startTranslation(translation);
        standardSyncListener.startTranslation(translation);
        String direction;

        // Only GIT_TO_SVN is reported as sending commits. Every other value is shown as fetching.
        if (translation.getDirection() == Direction.GIT_TO_SVN) {
            direction = "sending commits to SVN repository";
        } else {
            direction = "fetching revisions from SVN repository";
        }

        // The text is passed as the argument to "%s" rather than used as the format itself. For
        // GIT_TO_SVN the message becomes "sending commits to SVN repository".
        setProgressMessage("%s", 100, direction);
    }

    @Override
    public void onProgressRange(@NotNull org.tmatesoft.translator.sync.ProgressRange progressRange) {
        super.onProgressRange(progressRange);
        standardSyncListener.onProgressRange(progressRange);
    }

    /**
     * Forwards to the reporter, then shows the current item. A GIT_TO_SVN event gives
     * "synchronizing commit " plus the commit; any other direction gives "synchronizing revision "
     * plus the revision.
     */
    @Override
    public void onTranslation(@NotNull CommitTranslation progress) {
        standardSyncListener.onTranslation(progress);

        String direction;

        if (progress.getDirection() == Direction.GIT_TO_SVN) {
            direction = "commit " + progress.getCommit();
        } else {
            direction = "revision " + progress.getRevision();
        }
        setProgressMessage("synchronizing %s", 100, direction);
    }

    @Override
    public void onSkipCommit(@NotNull SkipCommit skipCommit) {
        super.onSkipCommit(skipCommit);
        standardSyncListener.onSkipCommit(skipCommit);
    }

    @Override
    public void startConflictResolution(@NotNull org.tmatesoft.translator.sync.UnsyncedCommitsStart resolution) {
        super.startConflictResolution(resolution);
        standardSyncListener.startConflictResolution(resolution);

        // Only GIT_TO_SVN changes the progress message; in other directions the previous message
        // stays.
        if (resolution.getDirection() == Direction.GIT_TO_SVN) {
            String message = "recovering unsynced Git commits...";
            setProgressMessage("%s", 100, message);
        }
    }

    @Override
    public void doneConflictResolution(@NotNull org.tmatesoft.translator.sync.UnsyncedCommitsDone conflictResolution) {
        super.doneConflictResolution(conflictResolution);
        standardSyncListener.doneConflictResolution(conflictResolution);
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone doneTranslation) {
        super.doneTranslation(doneTranslation);
        standardSyncListener.doneTranslation(doneTranslation);
    }

    @Override
    public void failedTranslation(TranslationDone doneTranslation, Throwable th) {
        super.failedTranslation(doneTranslation, th);
        standardSyncListener.failedTranslation(doneTranslation, th);
    }

    @Override
    public void syncDone(@NotNull SyncCompleted syncDone) {
        super.syncDone(syncDone);
        // When isSuccessful() is false, the listener's syncDone is skipped. The console instead gets a link
        // to the repository's svn page with the #unsynced anchor.
        if (syncDone.isSuccessful()) {
            standardSyncListener.syncDone(syncDone);
        } else {
            println("");
            println("There are unsynced commits in Git repository;");
            // Builds an absolute plugin-servlet URL with the path svn/projects/<project
            // key>/repos/<repository slug>. The #unsynced anchor is appended below.
            String link = getMirrorService().getNavBuilder().pluginServlets().path("svn", "projects", getRepository().getProject().getKey(), "repos", getRepository().getSlug()).buildAbsolute();
            link += "#unsynced";
            println("Visit '%s' to review and resolve them.", link);
            println("");
        }
    }

    final void println(String message, Object... args) {
        // A null message is printed as the literal text "null" with no arguments, so the formatter
        // never receives a null pattern.
        if (message == null) {
            message = "null";
            args = new Object[]{};
        }

        org.tmatesoft.translator.process.ConsoleReporter console = getParameters().getConsole();
        // With no console in the parameters, the output is silently discarded.
        if (null != console) {
            console.println2(message, args);
        }
    }

    /**
     * Passes each ProgressReporter message to println with no format arguments, so it lands on the
     * same console as the task's own output.
     */
    class MessageSender implements org.tmatesoft.translator.daemon.MessageSender {
        public void sendMessage(String message) {
            println(message);
        }
    }
}
