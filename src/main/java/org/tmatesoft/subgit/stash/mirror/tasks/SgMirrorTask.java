/*
 * Abstract base for mirror tasks that runs each scheduler phase (run, rollback, postRun) inside an
 * escalated security context and hands the real work to subclass hooks. Before a run, setLogger
 * installs a task-named logger for AppLogger; postRun always disposes it. During run,
 * runSecurely(snapshot) stores the settings editor and the effective user settings, which the
 * getters expose to subclasses. If runSecurely throws, the rollback flag is set before the
 * exception leaves the context call.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.util.Operation;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.translator.log.AppLogger;

public abstract class SgMirrorTask extends SgTask<SgSettingsSnapshot, SgMirrorScope> {

    /**
     * Escalated context supplied by the factory for this task's scope; every phase body and the
     * generic runSecurely(Operation) execute through its call.
     */
    private final EscalatedSecurityContext securityContext;

    private SgSettingsEditor settingsEditor;
    private SgSettingsSnapshot userSettings;

    protected SgMirrorTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long delay, Object object,
                           EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, delay, object);

        this.securityContext = securityContext;
    }

    @Override
    protected String formatErrorMessage(String str) {
        return SgTextUtil.formatErrorMessage(str);
    }

    protected SgSettingsSnapshot getUserSettings() {
        return userSettings;
    }

    protected SgSettingsEditor getSettingsEditor() {
        return settingsEditor;
    }

    /**
     * Subclasses overriding this must call it before using getUserSettings or getSettingsEditor,
     * which stay null until it has run.
     */
    protected void runSecurely(SgSettingsSnapshot snapshot) {
        settingsEditor = snapshot.editor();
        if(getParameters() instanceof SgSettingsSnapshot) {
            SgSettingsSnapshot parameters = (SgSettingsSnapshot) getParameters();

            // Task parameters given as a snapshot are completed with defaults from the loaded
            // snapshot; any other parameter object is ignored and the loaded snapshot is used as
            // is.
            this.userSettings = parameters.setDefaults(snapshot);
        } else {
            this.userSettings = snapshot;
        }
    }

    protected void postRunSecurely(SgSettingsSnapshot snapshot) {
        // Normally no-op
    }

    protected void rollbackSecurely(SgSettingsSnapshot snapshot) {
        // Normally no-op
    }
    
    @Override
    public void setLogger(Logger logger) {
        super.setLogger(logger);
        // AppLogger is pointed at a logger tagged with this task's name, and postRun disposes it,
        // so the two calls bracket a task's execution.
        AppLogger.setLogger(new SgTsLogger(getName(), getLogger()));
    }

    protected <T, E extends Throwable> T runSecurely(Operation<T, E> operation) throws E {
        return securityContext.call(operation);
    }

    @Override
    public void run(final SgSettingsSnapshot snapshot) {
        // The hash provider is initialised on every run, before any subclass work.
        SgPluginManager.initializeHashProvider();
        securityContext.call(new Operation<Void, RuntimeException>() {
            @Override
            public Void perform() {
                boolean success = false;
                // A finally block with a flag is used instead of a catch, so the exception still
                // propagates unchanged but the rollback flag is set first.
                try {
                    runSecurely(snapshot);
                    success = true;
                } finally {
                    if(!success) {
                        setNeedsRollback(true);
                    }
                }

                return null;
            }
        });
    }

    @Override
    public void rollback(final SgSettingsSnapshot snapshot) {
        // Once the task state is SHUTDOWN, rollback does nothing.
        if(getState() == SgTaskState.SHUTDOWN) {
            return;
        }

        securityContext.call(new Operation<Void, RuntimeException>() {
            @Override
            public Void perform() {
                rollbackSecurely(snapshot);
                return null;
            }
        });
    }

    @Override
    public void postRun(final SgSettingsSnapshot snapshot) {
        // The finally block disposes the AppLogger even when postRunSecurely or the context call
        // throws.
        try {
            securityContext.call(new Operation<Void, RuntimeException>() {
                @Override
                public Void perform() {
                    postRunSecurely(snapshot);

                    return null;
                }
            });
        } finally {
            AppLogger.disposeLogger();
        }
    }

}
