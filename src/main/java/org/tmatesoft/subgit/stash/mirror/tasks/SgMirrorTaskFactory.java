/*
 * Mirror implementation of the scheduler's task factory service that turns task names into
 * concrete mirror tasks. Each task gets an escalated security context whose permission follows the
 * scope level. The factory also answers the scheduler's routing questions: which executor runs a
 * task, whether a scope's state is interesting, what child view it exposes, how its state is
 * loaded and how it is labelled. preRun attaches a logger under that same context, and postRun
 * finalises the logging session for repository scopes. The SgTaskScope overloads at the end cast
 * their arguments and delegate, so a scope or data of another type fails with ClassCastException.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import ch.qos.logback.classic.ClassicConstants;

import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.util.Operation;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskFactoryService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

public class SgMirrorTaskFactory implements SgTaskFactoryService {

    /**
     * Executor names returned by getExecutorName; repository-level tasks other than push go to an
     * executor named "core".
     */
    public static final String PUSHES_EXECUTOR_NAME = "pushes";
    public static final String GLOBAL_EXECUTOR_NAME = "global";
    public static final String PROJECTS_EXECUTOR_NAME = "projects";

    private final SecurityService securityService;

    final SgLoggerFactory loggerFactory;
    final SgMirrorService mirrorService;

    public SgMirrorTaskFactory(SecurityService securityService, SgLoggerFactory loggerFactory, SgMirrorService mirrorService) {
        this.securityService = securityService;
        this.loggerFactory = loggerFactory;
        this.mirrorService = mirrorService;
    }

    @Override
    public String getBootstrapTaskName() {
        return "bootstrap";
    }

    /**
     * Global and project scopes get fixed labels; a repository scope is labelled by its stage,
     * e.g. stage PAUSED gives "PAUSED", and a null snapshot or missing stage gives "NONE".
     */
    public String toString(SgMirrorScope scope, SgSettingsSnapshot data) {
        if(scope.isGlobal()) {
            return "GLOBAL";
        }

        if(scope.isProject()) {
            return "PROJECT";
        }

    	if (data != null) {
    		SgMirrorStage stage = data.get(SgMirrorOption.STAGE);
    		if (stage != null) {
    			return stage.name();
    		}
    	}
        return "NONE";
    }

    @Override
    public void preRun(final SgTask task) {
        try {
            // The logger is fetched under the scope's escalated permission; any Throwable is
            // swallowed, so a task may be left without a logger, which is why postRun checks for
            // null.
            createSecurityContext((SgMirrorScope) task.getScope()).call(new Operation<Void, RuntimeException>() {
                @Override
                public Void perform() {
                    Logger logger = loggerFactory.getLogger(task);
                    task.setLogger(logger);
                    return null;
                }
            });
        } catch (Throwable ignore) {
            // ignore
        }
    }

    @Override
    public void postRun(SgTask task) {
        Logger logger = task.getLogger();
        if (logger != null) {
            if (((SgMirrorScope) task.getScope()).isRepository()) {
                // Logback's session-finalize marker lets a sifting appender close the per-session
                // appender once a repository task has finished.
                logger.debug(ClassicConstants.FINALIZE_SESSION_MARKER, "===");
            }
        }
    }

    public String getExecutorName(SgMirrorScope scope, String taskName) {
        // Push is tested before the scope, so a push task goes to the pushes executor on any
        // scope, global included.
        if("push".equals(taskName)) {
            return PUSHES_EXECUTOR_NAME;
        }

        if(scope.isGlobal()) {
            return GLOBAL_EXECUTOR_NAME;
        }

        if(scope.isProject()) {
            return PROJECTS_EXECUTOR_NAME;
        }

        return "core";
    }

    /**
     * Only repository scopes count, and only in the listed stages; a null snapshot or null scope
     * yields false rather than an exception.
     */
    public boolean isInteresting(SgMirrorScope scope, SgSettingsSnapshot settingsSnapshot) {
        if (settingsSnapshot == null) {
            return false;
        }
        if (scope == null) {
            return false;
        }
        if (scope.isRepository()) {
            SgMirrorStage stage = settingsSnapshot.get(SgMirrorOption.STAGE);
            return stage == SgMirrorStage.CONFIGURED ||
                    stage == SgMirrorStage.INSTALLED ||
                    stage == SgMirrorStage.PAUSED ||
                    stage == SgMirrorStage.EXTERNAL_LOCAL ||
                    stage == SgMirrorStage.EXTERNAL_REMOTE ||
                    stage == SgMirrorStage.LEGACY ||
                    stage == SgMirrorStage.MISSING ||
                    stage == SgMirrorStage.UNKNOWN;
        }
        return false;
    }

    /**
     * A fresh security context is created per task from the scope; an unrecognised task name
     * returns null.
     */
    public SgTask createTask(SgTaskScheduler scheduler, String taskName, SgMirrorScope scope, long delay, Object parameters) {
        EscalatedSecurityContext context = createSecurityContext(scope);

        SgTask task = null;
        if ("configure".equals(taskName)) {
            task = new SgConfigureTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("reset".equals(taskName) || "uninstall".equals(taskName)) {
            task = new SgUninstallTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("apply".equals(taskName)) {
            // "apply" is the only name that picks its class by scope: repository scopes get
            // SgRepositoryApplyTask, others SgApplyTask.
            if(scope.isRepository()) {
                task = new SgRepositoryApplyTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
            } else {
                task = new SgApplyTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
            }
        } else if ("sync".equals(taskName)) {
            task = new SgSyncTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("push".equals(taskName)) {
        	task = new SgPushTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("stop".equals(taskName)) {
            task = new SgStopTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("start".equals(taskName) || "start-import".equals(taskName)) {
            task = new SgStartTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("refresh".equals(taskName)) {
            task = new SgRefreshTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("upgrade".equals(taskName)) {
            task = new SgUpgradeTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("unsynced-remove".equals(taskName) || "unsynced-restore".equals(taskName)) {
            task = new SgHandleUnsyncedRefTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if("bootstrap".equals(taskName)) {
            task = new SgBootstrapTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        } else if ("repositoryMoved".equals(taskName)) {
            task = new SgRepositoryMovedTask(scheduler, taskName, scope, delay, parameters, this.mirrorService, context);
        }
        return task;
    }

    /**
     * Project and global scopes never expose a child view, and neither does a null snapshot.
     */
    public SgSettingsSnapshot getChildView(SgMirrorScope scope, SgSettingsSnapshot data) {
        if (data == null || scope.isProject() || scope.isGlobal()) {
            return null;
        }
        SgMirrorStage stage = data.get(SgMirrorOption.STAGE);
        // This stage list matches isInteresting except that MISSING is left out, so a MISSING
        // repository is interesting but yields a null child view.
        if (stage != SgMirrorStage.INSTALLED &&
                stage != SgMirrorStage.PAUSED &&
                stage != SgMirrorStage.CONFIGURED &&
                stage != SgMirrorStage.LEGACY &&
                stage != SgMirrorStage.UNKNOWN &&
                stage != SgMirrorStage.EXTERNAL_LOCAL &&
                stage != SgMirrorStage.EXTERNAL_REMOTE) {
            return null;
        }

        // A new HashSet is used so these changes do not touch the collection returned by
        // synthetic(); UNSYNCED_REFS is taken out and SVN_URL and IMPORT are added before the
        // snapshot is taken.
        Set<SgSetting> synthetic = new HashSet<SgSetting>(SgMirrorOption.synthetic());
        synthetic.remove(SgMirrorOption.UNSYNCED_REFS);
        synthetic.add(SgMirrorOption.SVN_URL);
        synthetic.add(SgMirrorOption.IMPORT);

        return data.snapshot(synthetic);
    }

    public SgSettingsSnapshot loadData(final SgMirrorScope scope) {
        // State is loaded with the permission level that matches the scope, the same one its tasks
        // run with.
        return (SgSettingsSnapshot) createSecurityContext(scope).call(new Operation<SgSettingsSnapshot, RuntimeException>() {
            @Override
            public SgSettingsSnapshot perform() {
                return mirrorService.loadState(scope);
            }
        });
    }

    /**
     * Global scopes get ADMIN and project scopes PROJECT_ADMIN; any other scope, repository
     * included, falls through to REPO_ADMIN.
     */
    private EscalatedSecurityContext createSecurityContext(SgMirrorScope scope) {
        if(scope.isGlobal()) {
            return securityService.withPermission(Permission.ADMIN, "svnmirror admin context");
        }

        if(scope.isProject()) {
            return securityService.withPermission(Permission.PROJECT_ADMIN, "svnmirror project context");
        }

        return securityService.withPermission(Permission.REPO_ADMIN, "svnmirror repository context");
    }

    /**
     * This and the following overrides cast their arguments to the mirror types and delegate to
     * the typed methods above.
     */
    @Override
    public String getExecutorName(SgTaskScope scope, String taskName) {
        return getExecutorName((SgMirrorScope) scope, taskName);
    }

    @Override
    public boolean isInteresting(SgTaskScope scope, Object settingsSnapshot) {
        return isInteresting((SgMirrorScope) scope, (SgSettingsSnapshot) settingsSnapshot);
    }

    @Override
    public String toString(SgTaskScope scope, Object data) {
        return toString((SgMirrorScope) scope, (SgSettingsSnapshot) data);
    }

    @Override
    public Object getChildView(SgTaskScope scope, Object data) {
        return getChildView((SgMirrorScope) scope, (SgSettingsSnapshot) data);
    }

    @Override
    public Object loadData(SgTaskScope scope) {
        return loadData((SgMirrorScope) scope);
    }

    @Override
    public SgTask createTask(SgTaskScheduler scheduler, String taskName, SgTaskScope scope, long delay, Object parameters) {
        return createTask(scheduler, taskName, (SgMirrorScope) scope, delay, parameters);
    }
}
