/*
 * Runs one scheduled background job that polls the SVN side of a mirrored repository, chosen by
 * the job's REPOSITORY_ID parameter. runJob looks up the repository, refreshes its license state
 * and finds the Git layout and its configuration. If no configuration is found, the job
 * unschedules itself. Otherwise it uninstalls existing hooks and asks a DaemonClient to fetch. The
 * fetch listener fills three local lists, which drive forced repository refreshes and then the
 * job's final response. The per-thread AppLogger is reset at the start and disposed in the finally
 * block.
 */
package org.tmatesoft.subgit.stash.web;

import com.bridge.core.lib.model.RepoLocation;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.stash.repository.Repository;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.osgi.service.importer.ServiceProxyDestroyedException;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync.EmptySyncListener;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.ChangeSet;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class SgRepositorySync implements JobRunner {

  private final SgRepositoryManager repositoryManager;

  /**
   * Key under which the scheduler job config carries the repository ID; runJob casts the value to
   * Integer, so it must be stored as one.
   */
  public static final String REPOSITORY_ID = "REPOSITORY_ID";
  /**
   * Passed both to the file logger set up in runJob and to each DaemonClient built by
   * createDaemonClient.
   */
  private static final String LOGGER_NAME = "subgit-sync";

  public SgRepositorySync(SgRepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  private static final Logger LOG = LoggerFactory.getLogger(SgRepositorySync.class);

  @Override
  public @Nullable JobRunnerResponse runJob(JobRunnerRequest request) {
    AppLogger.resetThreadLogger();

    Integer repositoryId;
    Serializable serializableRepositoryId = request.getJobConfig().getParameters().get(REPOSITORY_ID);
    if (serializableRepositoryId != null) {
      repositoryId = (Integer) serializableRepositoryId;
    } else {
      return JobRunnerResponse.failed("No REPOSITORY_ID parameter passed to repository sync job " + request.getJobId());
    }

    // Filled by the anonymous listener callbacks during fetch and read after the try block to pick
    // the response, so they are final and declared outside it.
    final List fetchedRefs = new ArrayList();
    final List conflictResolvedRefs = new ArrayList();
    final List conflictHeads = new ArrayList();

    try {
      Repository repository = repositoryManager.getRepositoryById(repositoryId);
      if (repository == null) {
        return JobRunnerResponse.failed("Failed to find repository by ID: " + repositoryId);
      }

      File gitDir = repositoryManager.getRepositoryPath(repository);

      // License info and error message are refreshed before the check, so a missing license fails
      // the job before any SVN access.
      repositoryManager.getLicenseManager().updateLicenseInfo(repository);
      repositoryManager.getLicenseManager().updateErrorMessage(repository);
      if (!repositoryManager.getLicenseManager().hasLicense()) {
        return JobRunnerResponse.failed("No valid license key found");
      }

      PlatformEnvironment platform = repositoryManager.getPlatform();

      BaseTranslator gitRepository = null;
      // A failure here is only logged; gitRepository stays null and the job falls through to the
      // unschedule branch below.
      try {
        gitRepository = RepositoryLayout.forDirectory(gitDir);
      } catch (Exception ex) {
        // forDirectory's TranslatorException arrives undeclared.
        LOG.info("Background job failed to find Git repository at " + gitDir, ex);
        AppLogger.getLogger().info(ex, "Failed to find Git repository");
      }

      AbstractRepository subgitContext = null;
      LaunchConfiguration subgitConfiguration = null;

      if (gitRepository != null) {
        subgitContext = gitRepository.openRepository(platform);

        try {
          // A load failure likewise leaves subgitConfiguration null, which also unschedules
          // background sync.
          subgitConfiguration = subgitContext.loadRepositoryEntry();
        } catch (TranslatorException ex) {
          LOG.info("Background job failed to load SubGit configuration at " + gitDir, ex);
          AppLogger.getLogger().info(ex, "Failed to load SubGit configuration");
        }
      }

      if (subgitConfiguration != null) {
        // From here on, the run's AppLogger output goes to a file under the configured work
        // directory.
        AppLogger.configureFileLogger(LOGGER_NAME, subgitConfiguration.getWorkDirectory(), Level.ALL, true, true);

        try {
          // A hook removal failure is logged and ignored, so the fetch still runs.
          repositoryManager.uninstallExistingHooks(repository);
        } catch (Throwable ex) {
          AppLogger.getLogger().info(ex, "Failed to uninstall raw Git hooks from %s", repositoryManager.getRepositoryName(repository));
        }

        DaemonClient daemonClient = createDaemonClient(platform, gitRepository, subgitConfiguration);

        RepoLocation svnUrl = subgitConfiguration.getCredentials();
        LOG.info("Polling SVN repository: " + svnUrl);

        // doneTranslation collects refs updated from SVN, doneConflictResolution collects refs of
        // recovered unsynced changes, and syncDone collects commits that are still unsynced.
        daemonClient.fetch(new EmptySyncListener() {
          @Override
          public void doneTranslation(@NotNull TranslationDone outgoing) {
            fetchedRefs.addAll(outgoing.getUpdatedRefs());
          }

          @Override
          public void doneConflictResolution(@NotNull org.tmatesoft.translator.sync.UnsyncedCommitsDone outgoing) {
            conflictResolvedRefs.addAll(outgoing.getUpdatedRefs());
          }

          @Override
          public void syncDone(@NotNull SyncCompleted outgoing) {
            conflictHeads.addAll(outgoing.getRemainingCommits());
          }
        });

        if (!fetchedRefs.isEmpty()) {
          LOG.info("New changes were fetched from SVN repository: " + svnUrl + '\n' + RefUpdate2.joinLines(fetchedRefs).trim());
          // Each non-empty list gets its own forced refresh, built from that list's ref changes.
          repositoryManager.forceRefreshRepository(repository, SgRefChange.toRefChanges(fetchedRefs));
        } else {
          LOG.info("No changes were fetched from SVN repository: " + svnUrl);
        }

        if (!conflictResolvedRefs.isEmpty()) {
          LOG.info("Some unsynced changes were recovered: \n" + RefUpdate2.joinLines(conflictResolvedRefs).trim());
          repositoryManager.forceRefreshRepository(repository, SgRefChange.toRefChanges(conflictResolvedRefs));
        }
      } else {
        try {
          // An IllegalArgumentException here is treated as the job being unscheduled already.
          repositoryManager.unscheduleRepositorySync(repositoryId);
          LOG.info("Background sync is disabled for repository " + repositoryManager.getRepositoryName(repository));
        } catch (IllegalArgumentException e) {
          LOG.info("Background sync is already disabled for repository " + repositoryManager.getRepositoryName(repository));
        }
      }
    } catch (ServiceProxyDestroyedException ex) {
      // A destroyed service proxy is taken as the plugin being disabled or upgraded, so the job
      // tries to unschedule itself; a failure to do so is only logged before the job fails.
      try {
        repositoryManager.unscheduleRepositorySync(repositoryId);
      } catch (Throwable e) {
        LOG.info("Failed to unschedule repository sync for repository ID: " + repositoryId, e);
      }

      LOG.info("Failed to access repository service: plugin is disabled or upgraded", ex);
      return JobRunnerResponse.failed(ex);
    } catch (Throwable ex) {
      // Any other error fails the job and is logged to both loggers.
      LOG.info("Stash sync request failed", ex);
      AppLogger.getLogger().info(ex);
      return JobRunnerResponse.failed(ex);
    } finally {
      // Runs on every exit from the try, including its early returns, so the AppLogger is disposed
      // whatever the outcome.
      AppLogger.disposeLogger();
    }

    // Nothing fetched and nothing remaining gives success. Nothing fetched but commits remaining
    // gives failure. Anything fetched gives success listing the refs. For example, 2 fetched refs
    // and 1 remaining commit is reported as success, without the commit. Recovered refs never
    // affect the response.
    if (fetchedRefs.isEmpty() && conflictHeads.isEmpty()) {
      return JobRunnerResponse.success("SVN Mirror is up to date");
    }

    if (fetchedRefs.isEmpty() && !conflictHeads.isEmpty()) {
      return JobRunnerResponse.failed("The following unsynced commits remain in Git repository: \n" + ChangeSet.format(conflictHeads));
    }

    return JobRunnerResponse.success("New changes were fetched from SVN repository: \n" + RefUpdate2.joinLines(fetchedRefs).trim());

  }

  /**
   * The client targets the configured location and the Git root directory, with no cancellation
   * check.
   */
  private DaemonClient createDaemonClient(PlatformEnvironment platform, BaseTranslator gitRepository, LaunchConfiguration subgitConfiguration) {
    return new DaemonClient(subgitConfiguration.getLocation(), gitRepository.getRootDir(), platform, CancellationCheck.NONE, LOGGER_NAME);
  }

}
