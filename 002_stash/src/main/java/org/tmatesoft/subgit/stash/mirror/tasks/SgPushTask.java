package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.repository.Repository;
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
import org.tmatesoft.translator.b.E;
import org.tmatesoft.translator.k.c.c;
import org.tmatesoft.translator.c.f;
import org.tmatesoft.translator.c.w;
import org.tmatesoft.translator.e.b;
import org.tmatesoft.translator.h.d;
import org.tmatesoft.translator.i.a;
import org.tmatesoft.translator.i.g;
import org.tmatesoft.translator.i.h;
import org.tmatesoft.translator.i.k;
import org.tmatesoft.translator.i.o;
import org.tmatesoft.translator.i.p;
import org.tmatesoft.translator.k.az;
import org.tmatesoft.translator.process.i;
import org.tmatesoft.translator.process.j;
import org.tmatesoft.translator.process.t;
import org.tmatesoft.translator.util.e;
import org.tmatesoft.translator.util.n;

/**
 * Runs the command list stored for the current stage in SgPushTaskParameters. Translation events
 * go both to the superclass and to standardSyncListener.
 */
public class SgPushTask extends SgSyncTask {
    /**
     * This default is used until preSync installs a listener bound to the current sync message, so
     * events before preSync go to a.c.
     */
    private a standardSyncListener = a.c;

    public SgPushTask(SgTaskScheduler scheduler, String name,
                      SgMirrorScope scope, long timeToRun,
                      Object taskParameters, SgMirrorService mirrorService,
                      EscalatedSecurityContext context)
    {
        super(scheduler, name, scope, timeToRun, taskParameters, mirrorService, context);
    }

    @Override
    public boolean isRunnable() {
        // True only when the superclass allows it, the scope is a repository, the repository still
        // exists and the derived path is readable. Any Throwable, including one from runSecurely,
        // gives false.
        try {
            return super.isRunnable() && getScope().isRepository()
                    && runSecurely(new Operation<Boolean, Throwable>() {
                @Override
                public Boolean perform() {
                    Repository repository = getMirrorService().getRepositoryService().getById(getScope().getRepositoryId());
                    return null != repository
                            && SgFileUtil.isFileExistsAndReadable(
                                    c.b(getMirrorService().getApplicationPropertiesService().getRepositoryDir(repository)).e());
                }
            });
        } catch (Throwable th) {
        }

        return false;
    }

    @Override
    public boolean shouldCancel(SgTask task) {
        // Returns false for every task passed in.
        return false;
    }

    @Override
    public SgPushTaskParameters getParameters() {
        return (SgPushTaskParameters) super.getParameters();
    }

    @Override
    protected void runSyncCommands(SgSettingsSnapshot settings) {
        setProgressMessage("Synchronizing...", 100);
        // Commands run in the order they were added for this stage. A stage with no entry yields
        // an empty list, so nothing runs.
        for (SgPushTaskParameters.Command command : getParameters().getCommandsFor(getStage())) {
            switch (command) {
                case SYNC_WITH_DELTAS: {
                    doSync(settings, getParameters().getRefDeltas());
                    break;
                }
                case SYNC: {
                    // Unlike SYNC_WITH_DELTAS, this passes no ref deltas to doSync.
                    doSync(settings, Collections.emptyList());
                    break;
                }
                case PRE_RECEIVE: {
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
            SgMirrorStage currentStage = settings.get(SgMirrorOption.STAGE);
            // Uses the stage stored in the given settings, not getStage(). The task applies only
            // if that stage has at least one command.
            return !getParameters().getCommandsFor(currentStage).isEmpty();
        }

        return false;
    }

    @Override
    public void postRunSecurely(SgSettingsSnapshot settings) {
        //do nothing
    }

    /**
     * Errors are logged and swallowed, so the commands after FETCH still run.
     */
    private void sendFetch() {
        n platform = getMirrorService().getPlatform();

        try {
            f fetch = f.a(getRepositoryDirectory(), platform, "subgit-sync-daemon");
            fetch.a(a.c);
        } catch (Throwable th) {
            d.getLogger().info(th);
        }
    }

    private void sendPreReceive() {
        n platform = getMirrorService().getPlatform();
        t console = new t(getParameters().getConsole(), platform);

        try {
            j builder = new j();
            builder.b(getRepositoryDirectory().getAbsolutePath());

            i settings = builder.c();
            b facade = new b(settings);

            SgExtendedPreReceiveHook hook = new SgExtendedPreReceiveHook(console, facade, getParameters().getRefDeltas());
            hook.execute();

        } catch (Throwable th) {
            d.getLogger().info(th);
            // Rethrowing ends runSyncCommands, so the commands after PRE_RECEIVE in the list do
            // not run.
            throw e.a(th);
        }
    }

    /**
     * Unlike sendPreReceive, failures here are only logged and the command list continues.
     */
    private void sendPostReceive() {
        n platform = getMirrorService().getPlatform();
        t console = new t(getParameters().getConsole(), platform);

        try {
            j builder = new j();
            builder.b(getRepositoryDirectory().getAbsolutePath());

            i settings = builder.c();
            b facade = new b(settings);

            SgExtendedPostReceiveHook hook = new SgExtendedPostReceiveHook(console, facade, getParameters().getRefDeltas());
            hook.execute();

        } catch (Throwable th) {
            d.getLogger().info(th);
        }
    }

    @Override
    protected void preSync(@NotNull E syncMessage) {
        super.preSync(syncMessage);
        // A new listener is created for each sync so that later callbacks carry this sync's
        // message.
        standardSyncListener = new w(new MessageSender(), syncMessage);
    }

    @Override
    public void startTranslation(@NotNull org.tmatesoft.translator.i.j translation) {
        super.startTranslation(translation);
        standardSyncListener.startTranslation(translation);
        String direction;

        // Only az.b is reported as sending commits. Every other value is shown as fetching.
        if (translation.a() == az.b) {
            direction = "sending commits to SVN repository";
        } else {
            direction = "fetching revisions from SVN repository";
        }

        setProgressMessage("%s", 100, direction);
    }

    @Override
    public void onProgressRange(@NotNull g progressRange) {
        super.onProgressRange(progressRange);
        standardSyncListener.onProgressRange(progressRange);
    }

    @Override
    public void onTranslation(@NotNull p progress) {
        // super.onTranslation is not called here. Only the listener and the progress text are
        // updated.
        standardSyncListener.onTranslation(progress);

        String direction;

        if (progress.a() == az.b) {
            direction = "commit " + progress.b();
        } else {
            direction = "revision " + progress.d();
        }
        setProgressMessage("synchronizing %s", 100, direction);
    }

    @Override
    public void onSkipCommit(@NotNull h skipCommit) {
        super.onSkipCommit(skipCommit);
        standardSyncListener.onSkipCommit(skipCommit);
    }

    @Override
    public void startConflictResolution(@NotNull org.tmatesoft.translator.i.i resolution) {
        super.startConflictResolution(resolution);
        standardSyncListener.startConflictResolution(resolution);

        if (resolution.a() == az.b) {
            String message = "recovering unsynced Git commits...";
            setProgressMessage("%s", 100, message);
        }
    }

    @Override
    public void doneConflictResolution(@NotNull org.tmatesoft.translator.i.f conflictResolution) {
        super.doneConflictResolution(conflictResolution);
        standardSyncListener.doneConflictResolution(conflictResolution);
    }

    @Override
    public void doneTranslation(@NotNull o doneTranslation) {
        super.doneTranslation(doneTranslation);
        standardSyncListener.doneTranslation(doneTranslation);
    }

    @Override
    public void failedTranslation(o doneTranslation, Throwable th) {
        super.failedTranslation(doneTranslation, th);
        standardSyncListener.failedTranslation(doneTranslation, th);
    }

    @Override
    public void syncDone(@NotNull k syncDone) {
        super.syncDone(syncDone);
        // When b() is false, the listener's syncDone is skipped. The console instead gets a link
        // to the repository's svn page with the #unsynced anchor.
        if (syncDone.b()) {
            standardSyncListener.syncDone(syncDone);
        } else {
            println("");
            println("There are unsynced commits in Git repository;");
            String link = getMirrorService().getNavBuilder().pluginServlets().path("svn", "projects", getRepository().getProject().getKey(), "repos", getRepository().getSlug()).buildAbsolute();
            link += "#unsynced";
            println("Visit '%s' to review and resolve them.", link);
            println("");
        }
    }

    /**
     * A null message prints the literal "null" with args dropped, so no formatting is applied.
     * Output is silently discarded when there is no console.
     */
    final void println(String message, Object... args) {
        if (message == null) {
            message = "null";
            args = new Object[]{};
        }

        org.tmatesoft.translator.process.n console = getParameters().getConsole();
        if (null != console) {
            console.b(message, args);
        }
    }

    /**
     * Routes text from the sync listener to the task console through println.
     */
    class MessageSender implements org.tmatesoft.translator.c.a {
        public void sendMessage(String message) {
            println(message);
        }
    }
}
