/*
 * Reacts to host plugin and license events for the plugin whose key equals PLUGIN_FQ_NAME. On
 * enable it sets up SVNKit, retries message digest creation, creates the platform folders under
 * the data dir and registers for license events. It then sets the config path and crypto,
 * schedules a recurring cleanup job, registers the sync job runner, removes legacy sync jobs and
 * bootstraps the task scheduler over the global scope. On disable it removes those registrations,
 * waits until the task scheduler reports shutdown and then shuts the logger factory down. License
 * events other than checks and maintenance expiry repeat the legacy-job removal and bootstrap
 * step.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.BeforePluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.atlassian.upm.api.license.event.PluginLicenseMaintenancePeriodExpiredEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.tasks.SgBootstrapSchedule;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgCleanupJobRunner;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.crypto.CryptoSupport;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.PlatformEnvironment;

import java.util.logging.Level;

public class SgPluginManager {

    /**
     * Compared with Plugin.getKey() so that enable and disable events of other plugins are
     * ignored.
     */
    public static final String PLUGIN_FQ_NAME = "org.tmatesoft.subgit.stash-svn-importer";

    /**
     * Cleanup period in milliseconds: 5 * 60 * 1000 = 300000, five minutes. It is also the delay
     * before the first run.
     */
    private static final long CLEANUP_INTERVAL = 5 * 60 * 1000;
    /**
     * Longest single wait, in milliseconds, on the shutdown monitor before isShutdown() is checked
     * again.
     */
    public static final int SCHEDULER_SHUTDOWN_TIMEOUT = 25000;

    /**
     * Package-private. It is also handed to the cleanup job runner and used by the SVNKit debug
     * log adapter.
     */
    final Logger log;
    private final SgTaskScheduler taskScheduler;
    private final PluginLicenseEventRegistry licenseEventRegistry;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final SgLoggerFactory loggerFactory;
    private final SgJsonService jsonService;
    private final SchedulerService schedulerService;
    private final SgRepositoryManager repositoryManager;

    public SgPluginManager(PluginLicenseEventRegistry licenseEventRegistry, ApplicationPropertiesService applicationPropertiesService,
                           SgLoggerFactory loggerFactory, SgTaskScheduler taskScheduler, SgJsonService jsonService, SchedulerService schedulerService,
                           SgRepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
        this.applicationPropertiesService = applicationPropertiesService;
        this.loggerFactory = loggerFactory;
        this.jsonService = jsonService;
        this.schedulerService = schedulerService;
        this.log = loggerFactory.getLogger("manager");
        this.licenseEventRegistry = licenseEventRegistry;
        this.taskScheduler = taskScheduler;
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) throws TranslatorException, IOException, SgException {
        // Null events and events for any other plugin do nothing.
        if (isInteresting(event)) {
            try {
                initializePlugin();
            } catch (TranslatorException | IOException | SgException ex) {
                // The failure is logged and then rethrown, so the caller still receives the
                // original exception.
                log.info("Failed to initialize plugin", ex);
                throw ex;
            }
        }
    }

    @EventListener
    public void onBeforePluginDisabled(BeforePluginDisabledEvent event) {
        if (isInteresting(event)) {
            // Unregistering from license events first means a late license event cannot start a
            // new bootstrap while the scheduler is shutting down.
            licenseEventRegistry.unregister(this);
            repositoryManager.unregisterSyncJobRunner();
            schedulerService.unregisterJobRunner(SgCleanupJobRunner.KEY);

            // shutdown() hands back a monitor. The loop waits on it in slices of up to
            // SCHEDULER_SHUTDOWN_TIMEOUT ms and checks isShutdown() after each wake-up or timeout.
            // With no interruption, the loop ends only once the scheduler reports that it is shut
            // down.
            Object monitor = taskScheduler.shutdown();
            while (!taskScheduler.isShutdown()) {
                synchronized (monitor) {
                    try {
                        monitor.wait(SCHEDULER_SHUTDOWN_TIMEOUT);
                    } catch (InterruptedException ignore) {
                        // An interrupt abandons the wait, and teardown goes on to the logger
                        // factory.
                        break;
                    }
                }
            }

            // Runs after the wait loop has ended, whether the scheduler finished or the wait was
            // interrupted.
            loggerFactory.shutdown();
        }
    }

    private boolean isInteresting(PluginEnabledEvent event) {
        return event != null && isThisPlugin(event.getPlugin());
    }

    private boolean isInteresting(BeforePluginDisabledEvent event) {
        return event != null && isThisPlugin(event.getPlugin());
    }

    private boolean isThisPlugin(Plugin plugin) {
        // A null plugin counts as not this plugin.
        return plugin != null && PLUGIN_FQ_NAME.equals(plugin.getKey());
    }

    /**
     * An exception from any step ends the sequence there, so the steps after it (cleanup
     * scheduling, runner registration, bootstrap) do not run.
     */
    private void initializePlugin() throws TranslatorException, IOException, SgException {
        log.info("add-on init sequence started");

        configureSVNKit();
        initializeHashProvider();
        initializePlatform();

        licenseEventRegistry.register(this);

        GitSettings.setConfigPath("subgit/stash.config");
        CryptoSupport.initialize();

        scheduleRegularCleanup();
        // Runs the legacy per-repository sync jobs that the legacy install schedules.
        repositoryManager.registerSyncJobRunner();
        scheduleRepositoriesUpgradeOrSync();
    }

    private void scheduleRegularCleanup() {
        // The runner is registered under the key before a job using that key is scheduled.
        schedulerService.registerJobRunner(SgCleanupJobRunner.KEY, new SgCleanupJobRunner(log, jsonService, taskScheduler));
        try {
            // RUN_LOCALLY keeps the job on this node. Example: enabled at time T, the first run is
            // at T + 300000 ms, and later runs follow every 300000 ms.
            JobConfig jobConfig = JobConfig.forJobRunnerKey(SgCleanupJobRunner.KEY)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(CLEANUP_INTERVAL, new Date(System.currentTimeMillis() + CLEANUP_INTERVAL)));
            schedulerService.scheduleJob(JobId.of("org.tmatesoft.subgit:cleanup"), jobConfig);
            log.info("regular cleanup job scheduled");
        } catch (SchedulerServiceException e) {
            log.info(e.getMessage(), e);
        }
    }

    @EventListener
    public void onLicenseEvent(PluginLicenseEvent event) {
        // Routine license checks and maintenance-period expiry are skipped. Every other event,
        // even a null one, reloads repository states.
        if (event instanceof PluginLicenseCheckEvent) {
            return;
        } else if (event instanceof PluginLicenseMaintenancePeriodExpiredEvent) {
            return;
        }

        log.info("license event received ({}), reloading repositories states", event == null ? "<null>" : event.getClass().getSimpleName());
        scheduleRepositoriesUpgradeOrSync();
    }

    /**
     * Called at init and on each relevant license event. It unschedules every job found under the
     * legacy runner key, then asks the task scheduler for a scheduled bootstrap of the global
     * scope.
     */
    private void scheduleRepositoriesUpgradeOrSync() {
        JobRunnerKey legacySyncJobRunnerKey = JobRunnerKey.of("org.tmatesoft.subgit:SubGitSyncJobRunner");
        List<JobDetails> legacySyncJobs = schedulerService.getJobsByJobRunnerKey(legacySyncJobRunnerKey);
        // This check only controls the count log line; with an empty list the loop would do
        // nothing anyway.
        if (!legacySyncJobs.isEmpty()) {
            log.info("there are legacy sync jobs present: " + legacySyncJobs.size());
            for (JobDetails job : legacySyncJobs) {
                schedulerService.unscheduleJob(job.getJobId());
                log.info("legacy sync job unscheduled: " + job.getJobId());
            }
        }
        taskScheduler.bootstrap(SgMirrorScope.global(), SgBootstrapSchedule.scheduled());
    }

    /**
     * Makes up to 16 attempts and stops at the first non-null digest. Every Throwable, errors
     * included, is swallowed, so after 16 failed attempts the method returns without any signal.
     */
    public static void initializeHashProvider() {
        // retry until a message digest can be created
        for (int trials = 0; trials < 16; trials++) {
            try {
                if (Constants.newMessageDigest() != null) break;
            } catch (Throwable t) {
                // ignore and retry
            }
        }
    }

    private void configureSVNKit() {

        FSRepositoryFactory.setup();

        SVNRepositoryFactoryImpl.setup();

        DAVRepositoryFactory.setup();

        // A JVM-wide system property, so it affects every SVNKit user in the process. It lists the
        // HTTP authentication schemes SVNKit may use.
        System.setProperty("svnkit.http.methods", "Basic,Digest,NTLM,Negotiate");

        // Sends all SVNKit debug output to debug level on the manager logger, whatever level
        // SVNKit gives.
        SVNDebugLog.setDefaultLog(new SVNDebugLogAdapter() {
            @Override
            public void log(SVNLogType type, String message, byte[] data) {
                // The bytes are decoded with the platform default charset.
                log.debug(message + " : " + new String(data));
            }

            @Override
            public void log(SVNLogType type, String message, Level level) {
                log.debug(message);
            }

            @Override
            public void log(SVNLogType type, Throwable throwable, Level level) {
                // Uses "error" as the message when no throwable is given.
                log.debug(throwable !=  null ? throwable.getMessage() : "error", throwable);
            }

        });
    }

    private void initializePlatform() {
        // Layout: <dataDir>/subgit/etc becomes the system path and <dataDir>/subgit/usr becomes
        // the user path.
        final File subgit = new File(applicationPropertiesService.getDataDir(), "subgit");
        final File etc = new File(subgit, "etc");
        final File usr = new File(subgit, "usr");
        // mkdirs also creates the subgit parent. It returns false when the folder already exists,
        // and that result is not checked.
        etc.mkdirs();
        usr.mkdirs();
        PlatformEnvironment.setSystemPath(etc);
        PlatformEnvironment.setUserPath(usr);
    }

}
