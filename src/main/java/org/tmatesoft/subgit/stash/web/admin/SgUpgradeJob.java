/*
 * Runs an upgrade of one mirrored repository and then hands it back to periodic sync. run builds a
 * proxy repository, points the daemon classpath setting at the manager's lib directory, refreshes
 * runtime configuration, may add the global authors file to the authors mapping, and then runs the
 * upgrade command. After that it forces a repository refresh with the refs the command reported as
 * fetched. Whatever happens in those steps, the finally block reschedules sync using the start and
 * interval given to the constructor and closes the "upgrade" logs.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;
import java.util.List;

import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.translator.command.file.FileOperationStack;
import org.tmatesoft.translator.config.ProcessCommand;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.setup.SubGitRepository;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

public class SgUpgradeJob extends SgJob {

    /**
     * Used only in run's finally block, to reschedule repository sync after the upgrade; it is not
     * read during the upgrade itself.
     */
    private final long fetchStart;
    private final long fetchInterval;

    public SgUpgradeJob(Repository repository, File baseDir, SgRepositorySettings s, long start, long interval, SgJobManager manager, StashUser user) {
        super(repository, baseDir, s, manager, user);

        this.fetchStart = start;
        this.fetchInterval = interval;
    }

    @Override
    protected void run() {
        // The same stack is given to the upgrade command as its undoer and to handleJobFailure, so
        // the failure handler receives whatever file operations the command recorded.
        FileOperationStack monitor = new FileOperationStack();

        try {
            SubGitRepository core = createProxyRepository();
            configureLogger(core, "upgrade");

            switchVersion(core);
            updateRuntimeConfiguration(core);

            addGlobalAuthorsMapping(core);

            SgPluginManager.initializeHashProvider();

            List deltas = upgrade(core, monitor);

            // The fetched refs collected by the install listener are converted to ref changes, so
            // the refresh covers exactly the refs the upgrade touched.
            getManager().getRepositoryManager()
                    .forceRefreshRepository(getRepository(), SgRefChange.toRefChanges(deltas));
        } catch (Throwable e) {
            handleJobFailure(e, monitor);
        } finally {
            // Reached after success, failure or cancellation; a TranslatorException from
            // rescheduling is only logged, and the nested finally still closes the upgrade logs.
            try {
                getManager().getRepositoryManager()
                        .scheduleRepositorySync(getRepository(), fetchStart, fetchInterval);
            } catch (TranslatorException ignore) {
                AppLogger.getLogger().info(ignore);
            } finally {
                closeLoggerArchiveLogs("upgrade");
            }
        }
    }

    /**
     * Adds the global authors file only when there is exactly one authors mapping, that mapping
     * has no arguments, isPathValid is false, and its path has the same absolute path as the
     * layout's authors file. Zero or several mappings leave the store unchanged. The store is
     * saved even when nothing was added, and any exception is logged without failing the job.
     */
    private void addGlobalAuthorsMapping(SubGitRepository core) {
        SettingsAccessor config = core.getLayout().getStorageContext();
        try {
            config.reloadStore();

            List mappings = config.getAuthors();

            if (mappings != null && mappings.size() == 1) {
                ProcessCommand mappingInfo = (ProcessCommand) mappings.get(0);
                if (!mappingInfo.isPathValid() && mappingInfo.getArguments().isEmpty()) {
                    File fileFromConfig = mappingInfo.getPath();
                    File repoInfoAuthorsFile = core.getLayout().getAuthorsFile();
                    if (fileFromConfig != null && repoInfoAuthorsFile != null &&
                            fileFromConfig.getAbsolutePath().equals(repoInfoAuthorsFile.getAbsolutePath())) {
                        File globalAuthors = getManager().getRepositoryManager().getGlobalAuthorsFile();
                        config.addPath(globalAuthors, true);
                        AppLogger.getLogger().info("global authors mapping added to repository configuration");
                    }
                }
            }

            config.saveStore();
        } catch (Exception ignore) {
            // The store's TranslatorException arrives undeclared.
            AppLogger.getLogger().info(ignore);
        }
    }

    /**
     * Reloads the storage context, sets DAEMON_CLASSPATH to the manager's lib directory and saves;
     * unlike addGlobalAuthorsMapping, any exception here propagates and ends the upgrade in run's
     * catch.
     */
    private void switchVersion(SubGitRepository core) {
        SettingsAccessor config = core.getLayout().getStorageContext();
        config.reloadStore();

        org.tmatesoft.translator.config.GitSettings lib = config.getStore();
        File libDir = getManager().getRepositoryManager().getLibDirectory();
        lib.putFile(org.tmatesoft.subgit.stash.mirror.util.SgConfigOption.DAEMON_CLASSPATH, libDir);

        config.saveStore();
    }

    @lombok.SneakyThrows
    private List upgrade(SubGitRepository core, org.tmatesoft.translator.command.file.FileOperation monitor) {
        BaseCommand upgradeMgr = core.getHookDirectory();
        upgradeMgr.setCancellationCheck( new CancellationCheck() {
            @lombok.SneakyThrows
            public void checkCancelled() {
                // Whenever the command calls this check after the job is cancelled, the thrown
                // CancelledException aborts execute and is handled as a job failure in run.
                if (isCancelled()) {
                    throw new CancelledException("Upgrade job is cancelled");
                }
            }
        });
        SgJob.InstallListener installListener = new SgJob.InstallListener();
        upgradeMgr.setInstallListener(installListener);

        upgradeMgr.setUndoer(monitor);

        upgradeMgr.setInstallHooks(false);
        upgradeMgr.execute();

        // The listener's fetched refs are read only after execute returns, so they reflect the
        // whole run.
        return installListener.getFetchedRefs();
    }

    /**
     * Left empty, so completing an upgrade job sends no user notification.
     */
    @Override
    protected void notifyUserOnJobCompletion() {

    }
}
