package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.event.RepositoryDeletedEvent;
import com.atlassian.stash.event.RepositoryRefsChangedEvent;
import com.atlassian.stash.mail.MailMessage;
import com.atlassian.stash.mail.MailService;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryMetadataService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.UncheckedOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.web.SgAuthor;
import org.tmatesoft.subgit.stash.web.SgAuthorsMapping;
import org.tmatesoft.subgit.stash.web.SgLicenseManager;
import org.tmatesoft.subgit.stash.web.SgMessage;
import org.tmatesoft.subgit.stash.web.SgRepositoryManager;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.subgit.stash.web.SgStatus;
import org.tmatesoft.subgit.stash.web.SgStatusBuilder;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.setup.SubGitRepository;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;

/**
 * A central manager for import jobs.
 * 
 * 
 */
public class SgJobManager {

  /**
   * Fallback settings for upgradeRepository when a repository has no readable status message, so
   * an upgrade job can still be built.
   */
  private static final SgRepositorySettings UNKNOWN_SETTINGS = new SgRepositorySettings("<unknown>", "trunk",
      "branches", "tags", "shelves", null, null, new SgAuthorsMapping(), 1, null, true, false);

  /**
   * All four timings are in milliseconds and can be overridden with a JVM system property of the
   * same name; see getPropertyValue.
   */
  static final long SLEEP_BEFORE_UPGRADE                = getPropertyValue("subgit.stash.sleepBeforeUpgrade", 20000);

  /**
   * submitRepositoriesUpgrade picks one of these three values by batch size: up to 10 repositories
   * gets 13000 by default, up to 50 gets 7000, and larger batches get 5000.
   */
  static final long SYNC_JOB_INTERVAL_10_REPOSITORIES   = getPropertyValue("subgit.stash.syncJobInterval10", 13000);
  static final long SYNC_JOB_INTERVAL_50_REPOSITORIES   = getPropertyValue("subgit.stash.syncJobInterval50", 7000);
  static final long SYNC_JOB_INTERVAL_MOST_FREQUENT     = getPropertyValue("subgit.stash.syncJobInterval", 5000);

  static final Logger LOG = LoggerFactory.getLogger(SgJobManager.class);
  private static final String NOTIFICATION_SENDER_EMAIL = "support@mirror-vendor.example";
  
  private final ApplicationPropertiesService applicationPropertiesService;
  private final ExecutorService threadPool;
  /*full repository path -> job*/
  final Map/*<String, SgJob>*/ submittedJobs;
  private final RepositoryMetadataService metadataService;
  private final SgStatusBuilder statusBuilder;
  private final SgAuthorsGenerator authorsGenerator;
  private final MailService mailService;
  private final StashAuthenticationContext stashAuthenticationContext;

  /**
   * A separate monitor, so threads blocked in waitForStatusUpdate do not hold the manager's own
   * lock that the synchronized methods need.
   */
  private final Object stateMonitor = new Object();
  private final NavBuilder navBuilder;
  private final SecurityService securityService;
  final SgRepositoryManager repositoryManager;

  /**
   * A missing or non-numeric property falls back to the default. For example, "abc" for
   * subgit.stash.syncJobInterval yields 5000. Any parseable long is accepted as is, including zero
   * and negative values.
   */
  private static long getPropertyValue(String propertyName, long defaultValue) {
    String value = System.getProperty(propertyName);
    if (value == null) {
      return defaultValue;
    }

    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      // value is set to default
      return defaultValue;
    }
  }

  /**
   * Constructs SubGit Job Manager. 
   * 
   * @param applicationPropertiesService application properties service object
   * @param metadataService repository metadata service
   * @param navBuilder navigation builder
   * @param userService Stash user service
   * @param mailService Stash mail service
   * @param stashAuthenticationContext Stash authentication context  
   * @param securityService Stash security service
   * @param repositoryManager SubGit repository manager
   */
  public SgJobManager(ApplicationPropertiesService applicationPropertiesService,
      RepositoryMetadataService metadataService, NavBuilder navBuilder, UserService userService,
      MailService mailService, StashAuthenticationContext stashAuthenticationContext, SecurityService securityService,
      SgRepositoryManager repositoryManager) {

    this.metadataService = metadataService;

    this.applicationPropertiesService = applicationPropertiesService;
    // A cached pool, so each submitted job can get its own thread; the number of threads is not
    // bounded.
    this.threadPool = Executors.newCachedThreadPool();
    this.submittedJobs = new ConcurrentHashMap();
    this.statusBuilder = new SgStatusBuilder(navBuilder);
    this.mailService = mailService;
    this.stashAuthenticationContext = stashAuthenticationContext;
    this.navBuilder = navBuilder;
    this.securityService = securityService;
    this.repositoryManager = repositoryManager;
    this.authorsGenerator = new SgAuthorsGenerator(securityService, userService);
  }

  /**
   * Gets authors generator instance for thiz SubGit job manager.
   * 
   * @see SgAuthorsGenerator
   * 
   * @return SubGit authors generator
   */
  public SgAuthorsGenerator getAuthorsGenerator() {
    return authorsGenerator;
  }

  /**
   * Gets SubGit repository manager instance for thiz SubGit job manager.
   * 
   * @see SgRepositoryManager
   * 
   * @return SubGit repository manager
   */
  public SgRepositoryManager getRepositoryManager() {
    return repositoryManager;
  }

  /**
   * Installs authors mapping from the specified import settings into the specified proxied repository.
   * 
   * @param proxy proxied Git repository
   * @param settings SubGit import settings
   */
  public void installAuthors(SubGitRepository proxy, SgRepositorySettings settings) {
    // With no settings or no mapping nothing is written. If two authors share an SVN name, the
    // later one in the mapping wins.
    if (settings != null && settings.getAuthorsMapping() != null) {
      File authorsFile = proxy.getLayout().getAuthorsFile();

      SgAuthorsMapping mapping = settings.getAuthorsMapping();
      Map/*<String, SgAuthor>*/ authors = new HashMap();
      for (SgAuthor sgAuthor : mapping.getAuthors()) {
        authors.put(sgAuthor.getSvnName(), sgAuthor);
      }

      getAuthorsGenerator().saveAuthorsMapping(authors, authorsFile);
    }
  }

  /**
   * Creates proxied Git repository from the specified path.
   * 
   * @param file Git repository path
   * 
   * @return proxied Git repository
   */
  public SubGitRepository createProxyRepository(File file) {
    PlatformEnvironment monitor = PlatformEnvironment.forCurrentPlatform();
    return RepositoryLayout.forDirectory(file).openRepository(monitor);
  }

  /**
   * Submits a new job to SubGit job queue. If there is already a running job for the specified Git repository,
   * then method just returns its status message. If the mirror of the specified Git repository is already completed
   * successfully and the request is not an uninstall request, then method also just returns the status message.
   * Otherwise the settings are validated and a new job is submitted.
   * 
   * @param stashRepository Git repository
   * @param request SubGit import request
   * @param settings SubGit import settings
   * 
   * @return status message
   */
  public synchronized SgMessage submitJob(Repository stashRepository, SgMessage.Request request, SgRepositorySettings settings) {
    SgJob job = getSubmittedJob(stashRepository);
    File mirrorRoot = getRepositoryRoot(stashRepository);

    if (job != null && !job.isDone()) {
      //an import job is already running
      return buildQueueStatus(job, stashRepository); 
    }

    SgMessage message = readTranslationStatus(stashRepository);
    SgStatus.Kind kind = message == null ? null : message.getStatus().getKind();
    if (kind == SgStatus.Kind.COMPLETED_OK && request != SgMessage.Request.UNINSTALL) {
      //mirror is already synced, no need to submit
      return message;
    }

    SgMessage errorMessage = settings.validate();
    if (errorMessage != null) {
      return errorMessage;
    }

    StashUser user = stashAuthenticationContext.getCurrentUser();

    // UNINSTALL always gets an uninstall job. Cancelled, recoverable-error and authors-completed
    // states re-run the import. Everything else, including no status file (kind null), starts with
    // a configure job.
    if (request == SgMessage.Request.UNINSTALL) {
      job = new SgUninstallJob(stashRepository, mirrorRoot, settings, this, user);
    } else if (kind == SgStatus.Kind.COMPLETED_CANCELLED 
        || kind == SgStatus.Kind.COMPLETED_RECOVERABLE_ERROR
        || kind == SgStatus.Kind.COMPLETED_AUTHORS) {
      //re-run import
      if (settings.isImportOnly()) {
        job = new SgImportJob(stashRepository, mirrorRoot, settings, this, user);
      } else {
        job = new SgInstallJob(stashRepository, mirrorRoot, settings, this, user);
      }
    } else {
      job = new SgConfigureJob(stashRepository, mirrorRoot, settings, this, user);
    }

    // The job is put into submittedJobs before it is handed to the pool, so the entry exists
    // before the job starts running.
    registerImportJob(job);
    job.submit(threadPool);

    SgStatus status = statusBuilder.buildImportJobStatus(job);
    // Wakes threads in waitForStatusUpdate so they see the newly queued job.
    onStateChanged();
    return new SgMessage(SgMessage.Request.STATUS, status, settings, null);
  }

  /**
   * Cancels running import job for the specified Git repository.
   * 
   * @param repository Git repository
   * 
   * @return status message
   */
  public synchronized SgMessage cancelJob(Repository repository) {
    // With no job, the reply is still a CANCEL message, carrying SgStatus.NULL and null settings.
    SgJob job = getSubmittedJob(repository);
    if (job != null) {
      job.cancel();
    }
    onStateChanged();
    return new SgMessage(SgMessage.Request.CANCEL, SgStatus.NULL, job == null ? null : job.getSettings(), null);
  }

  private SgJob getSubmittedJob(Repository repository) {
    File repositoryRoot = getRepositoryRoot(repository);
    // No repository directory means no key, so no job can be registered for it.
    if (repositoryRoot == null) {
      //no root -- no submitted jobs
      return null;
    }

    return (SgJob) submittedJobs.get(repositoryRoot.getAbsolutePath());
  }

  private void registerImportJob(final SgJob job) {
    // A new job replaces any earlier entry under the same root path.
    submittedJobs.put(job.getRepositoryRoot().getAbsolutePath(), job);

    job.onDone(new JobDoneListener() {
      public void onDone() {
        submittedJobs.remove(job.getRepositoryRoot().getAbsolutePath());
      }
    });
  }

  /**
   * Returns repository import status message.
   * 
   * @param repository Git repository
   * 
   * @return repository import status message
   */
  public SgMessage buildQueueStatus(Repository repository) {
    return buildQueueStatus(getSubmittedJob(repository), repository);
  }

  /**
   * Every Throwable raised while building the status becomes a COMPLETED_ERROR message, so callers
   * always get a non-null message.
   */
  private SgMessage buildQueueStatus(SgJob job, Repository repository) {
    //1. read status from a running job
    //2. read status from a file and print it
    //3. nothing bad happened, just fix no status exists or repo is not empty
    try {
      SgMessage message;
      if (job == null) {
        SgMessage result = readTranslationStatus(repository);
        if (result != null) {
          message = result;
        } else {
          // no file status, so we need to additionally check if repository is empty
          SgStatus status;
          if (isEmptyRepository(repository)) {
            // No status file and an empty repository: kind NONE, with -1 in both numeric fields.
            status = new SgStatus(SgStatus.Kind.NONE, "", -1, -1, null);
          } else {
            status = statusBuilder.buildRepositoryIsNotEmptyStatus(repository);
          }
          message = new SgMessage(SgMessage.Request.STATUS, status, null, null);
        }
      } else {
        SgMessage result = job.getStatusMessage();
        if (result == null) {
          // internal job error
          SgStatus status = new SgStatus(SgStatus.Kind.COMPLETED_ERROR, 
              "Cannot get status from Import Job", -1, -1, null);
          message = new SgMessage(SgMessage.Request.STATUS, status, null, null);
        }
        else {
          message = result;
        }
      }

      SgLicenseManager licenseManager = getRepositoryManager().getLicenseManager();
      // Without a license, the kind is replaced by LICENSE and the text by the license error
      // message. A licenseUrl pointing at the add-on management page is added to the payload.
      if (licenseManager.hasLicense()) {
        return message;
      }
      
      String licenseMessage = licenseManager.getLicenseErrorMessage();
      String absolutePluginSettingsUrl = navBuilder.addons().manage().buildAbsolute();
      message.putPayload("licenseUrl", absolutePluginSettingsUrl + "?fragment=manage/org.tmatesoft.subgit.stash-svn-importer");
      return message.setStatus(message.getStatus().setKind(SgStatus.Kind.LICENSE).setMessage(licenseMessage));
    } catch (Throwable th) {
      LOG.info("Failed to get repository status", th);

      SgStatus status = new SgStatus(SgStatus.Kind.COMPLETED_ERROR, "Failed to get repository status: " + th.getMessage(), -1, -1, null);
      return new SgMessage(SgMessage.Request.STATUS, status, null, null);
    }
  }

  /**
   * Writes SubGit repository import status from the specified SubGit import job.
   * 
   * @param job SubGit import job
   */
  public synchronized void writeJobStatus(SgJob job) {
    // Failures are only logged here; nothing thrown while building or writing the status reaches
    // the calling job.
    try {
      SgStatus status = statusBuilder.buildImportJobStatus(job);
      String logPath = job.getLogPath();
      // The settings stored on disk come from noPassword(), not from the job's settings as they
      // stand.
      SgMessage statusMessage = new SgMessage(SgMessage.Request.STATUS, status, job.getSettings().noPassword(), logPath);

      File translationStatusFile = getTranslationStatusFile(job.getRepositoryRoot());
      try {
        SVNFileUtil.writeToFile(translationStatusFile, statusMessage.asJson().toString(), "UTF-8");
      } catch (SVNException e) {
        LOG.info(e.getMessage(), e);
      }
    } catch (Throwable th) {
      LOG.info(th.getMessage(), th);
    }
  }

  /**
   * Writes specified SubGit import status message using specified Git repository.
   * 
   * @param sgMessage SubGit import status message
   * @param repository Git repository
   */
  public synchronized void writeStatus(SgMessage sgMessage, Repository repository) {
    File translationStatusFile = getTranslationStatusFile(getRepositoryRoot(repository));
    try {
      // The request is forced to STATUS before writing, whatever the caller set.
      SVNFileUtil.writeToFile(translationStatusFile, sgMessage.setRequest(SgMessage.Request.STATUS).asJson().toString(), "UTF-8");
    } catch (SVNException e) {
      LOG.info(e.getMessage(), e);
    } finally {
      // Waiters are woken even when the write fails.
      onStateChanged();
    }
  }

  private File getTranslationStatusFile(File repositoryRoot) {
    // The status lives at <repository root>/subgit/status.
    return new File(repositoryRoot, "subgit/status");
  }

  final File getRepositoryRoot(Repository repository) {
    File result = applicationPropertiesService.getRepositoryDir(repository);
    // Absolute, so every map key built from it has the same form.
    return result == null ? null : result.getAbsoluteFile();
  }

  /**
   * Removes SubGit status file which is used to check SubGit import process status.
   * 
   * @param repositoryRoot path to the Git repository
   */
  public void clearTranslationStatus(File repositoryRoot) {
    File translationStatusFile = getTranslationStatusFile(repositoryRoot);
    try {
      SVNFileUtil.deleteFile(translationStatusFile);
    } catch (SVNException e) {
      LOG.info(e.getMessage(), e);
    }
  }

  /**
   * Reads SubGit import status of the specified Git repository.
   * 
   * @see SgMessage
   * 
   * @param repository Git repository
   * 
   * @return repository status message, may be null
   */
  public SgMessage readTranslationStatus(Repository repository) {
    return getRepositoryManager().getRepositoryStatus(repository);
  }

  /**
   * Opens the specified log file located in the subgit directory of the Git repository.
   * 
   * @param repository Git repository
   * @param logName log name
   * 
   * @return input stream of the log file or null if it does not exist
   */
  public InputStream readLogFile(Repository repository, String logName) {
    File repositoryRoot = getRepositoryRoot(repository);
    File subgitDir = new File(repositoryRoot, "subgit");
    File file = new File(subgitDir, logName);
    try {
      // only files inside the subgit directory may be read
      if (!file.getCanonicalPath().startsWith(subgitDir.getCanonicalPath() + File.separator)) {
        return null;
      }
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      // A missing file and any other I/O failure both give null, as documented.
      return null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Checks whether the specified Git repository is empty or not.
   * 
   * @param repository Git repository
   * 
   * @return boolean method result
   */
  public boolean isEmptyRepository(Repository repository) {
    return metadataService.isEmpty(repository);
  }

  /**
   * Cancel all submitted jobs.
   */
  public synchronized void cancelAll() {
    // Iterating the concurrent map while onDone listeners remove entries throws no
    // ConcurrentModificationException.
    for (Iterator it = submittedJobs.values().iterator(); it.hasNext();) {
      SgJob job = (SgJob) it.next();
      job.cancel();
    }
  }

  /**
   * Gets SubGit status builder used for building import status messages.
   * 
   * @see SgMessage
   * 
   * @return SubGit status builder
   */
  public SgStatusBuilder getStatusBuilder() {
    return statusBuilder;
  }

  /**
   * This method is responsible for SubGit uninstalling SubGit SVN mirror from the specified newly deleted Git repository.
   * 
   * @param e Stash Git repository deletion event
   */
  public void onRepositoryDeleted(RepositoryDeletedEvent e) {
    // Only the repository id is passed on; the repository's files are not touched here.
    repositoryManager.onUninstall(e.getRepository().getId());
  }

  /**
   * This method updates the sync status of SubGit SVN mirror on the specified changed Git repository.
   * 
   * @param event Stash Git repository refs changed event
   */
  public void onRepositoryChange(RepositoryRefsChangedEvent event) {
    Repository repository = event.getRepository();
    // Refs changes in repositories without an installed mirror are ignored.
    if (repository != null && repositoryManager.isInstalled(repository.getId())) {
      File repositoryPath = repositoryManager.getRepositoryPath(repository);

      PlatformEnvironment monitor = PlatformEnvironment.forCurrentPlatform();

      long latestRevision;
      try {
        SubGitRepository proxy = RepositoryLayout.forDirectory(repositoryPath).openRepository(monitor);

        latestRevision = proxy.firstBranch(proxy.loadRepositoryEntry()).getLatestSvnRevision();

      } catch (TranslatorException ex) {
        // If the revision cannot be read, the method returns without writing a status or waking
        // waiters.
        LOG.info("Failed to read latest fetched revision for repository " + repositoryManager.getRepositoryName(repository));
        return;
      }

      SgMessage status = readTranslationStatus(repository);
      SgRepositorySettings settings = (status != null) ? status.getSettings() : UNKNOWN_SETTINGS;
      String logPath = (status != null) ? status.getLogPath() : null;

      writeStatus(new SgMessage(
          SgMessage.Request.STATUS, 
          statusBuilder.buildSyncStatus(repository, latestRevision, settings.getUrl()), 
          settings, 
          logPath), repository);

      onStateChanged();
    }
  }

  /**
   * Notifies all the threads waiting for a SubGit state change.
   */
  public void onStateChanged() {
    synchronized (stateMonitor) {
      // notify all the waiters of the state changed
      stateMonitor.notifyAll();
    }
  }

  /**
   * This method blocks calling thread until SubGit state is changed or the specified timeout is expired.
   * 
   * @param millis timeout in ms
   */
  public void waitForStatusUpdate(long millis) {
    // This returns on notification, on timeout, or spuriously, so callers must re-read the state.
    // A value of 0 waits until notified, as Object.wait(0) does. An interrupt ends the wait early.
    synchronized (stateMonitor) {
      try {
        stateMonitor.wait(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Notify user by email from the specified job.
   * 
   * @param job SubGit import job.
   */
  public void notifyUser(SgJob job) {
    notifyUser(buildMailMessage(job));
  }

  /**
   * Returns null when mail is not configured, when the job has no user or the user has no email
   * address, or when the kind has no template. notifyUser skips null.
   */
  private MailMessage buildMailMessage(SgJob job) {
    StashUser user = job.getUser();

    if (mailService == null || !mailService.isHostConfigured() 
        || user == null || user.getEmailAddress() == null) {
      return null;
    }

    SgMessage message = job.getStatusMessage();

    Repository repository = job.getRepository();

    String absoluteServletPath = navBuilder.pluginServlets().buildAbsolute();

    String logFile           = absoluteServletPath + "/subgit_mirror/projects/" + repository.getProject().getKey() + "/repos/" + repository.getSlug() + "/settings/" + message.getLogPath();
    String settingsFile      = absoluteServletPath + "/subgit_mirror/projects/" + repository.getProject().getKey() + "/repos/" + repository.getSlug() + "/settings";

    String projectAndRepoName = repository.getProject().getName() + "/" + repository.getName();

    String subject;
    String body;

    SgStatus status = message.getStatus();
    SgStatus.Kind kind = status.getKind();

    switch (kind) {
      case PROGRESS_SYNC:
      // PROGRESS_SYNC counts as a finished initial import, because the mirror has moved on to
      // syncing.
      case COMPLETED_OK: // those 2 are valid values, sync finished but translation is in place
        subject = String.format("SubGit SVN Mirror: [%s] Initial Import Completed", projectAndRepoName);
        body = String.format(
            "Hello %s,\n\n" +
                "This message is to let you know that initial import from Subversion to the Stash Git repository has been completed.\n\n" +
                "Target Git Repository: %s\n" +
                "Source Subversion Repository: %s\n" +
                "Revision processed: %s\n\n" +
                "Visit %s page to track mirror status.\n\n" +
                "With best regards,\n" +
                "SVN Mirror for Atlassian Stash\n" +
                "http://mirror-vendor.example/stash", 
                user.getDisplayName(),
                navBuilder.repo(job.getRepository()).buildAbsolute(),
                message.getSettings().getUrl(),
                job.getState().getLastImportedRevision(),
                settingsFile
            );
        break;
      case PROGRESS_REVISION:
        subject = String.format("SubGit SVN Mirror: [%s] Initial Import Started", projectAndRepoName);
        body = String.format(
            "Hello %s,\n\n" +
                "This message is to let you know that initial import from Subversion to the Stash Git repository has been started.\n\n" +
                "Target Git Repository: %s\n" +
                "Source Subversion Repository: %s\n\n" +
                "Visit %s page to track import progress or to set import on pause.\n\n" +
                "With best regards,\n" +
                "SVN Mirror for Atlassian Stash\n" +
                "http://mirror-vendor.example/stash", 
                user.getDisplayName(),
                navBuilder.repo(job.getRepository()).buildAbsolute(),
                message.getSettings().getUrl(),
                settingsFile
            );
        break;
      case COMPLETED_CANCELLED:
      case COMPLETED_RECOVERABLE_ERROR:
        subject = String.format("SubGit SVN Mirror: [%s] Initial Import Interrupted", projectAndRepoName);
        body = String.format(
            "Hello %s,\n\n" +
                "This message is to let you know that initial import from Subversion to the Stash Git repository has been interrupted.\n" +
                "It might happen due to an user action or as a result of network connection issues.\n\n" +
                "Target Git Repository: %s\n" +
                "Source Subversion Repository: %s\n\n" +
                "Visit %s page to resume import.\n\n" +
                "With best regards,\n" +
                "SVN Mirror for Atlassian Stash\n" +
                "http://mirror-vendor.example/stash", 
                user.getDisplayName(),
                navBuilder.repo(job.getRepository()).buildAbsolute(),
                message.getSettings().getUrl(),
                settingsFile
            );
        break;
      case COMPLETED_ERROR:
        subject = String.format("SubGit SVN Mirror: [%s] Initial Import Failed", projectAndRepoName);
        body = String.format(
            "Hello %s,\n\n" +
                "This message is to let you know that initial import from Subversion to the Stash Git repository has failed.\n" +
                "If you believe it is a plugin error, then please report to support@mirror-vendor.example along with the logs.\n" +
                "Thank you!\n\n" +
                "Target Git Repository: %s\n" +
                "Source Subversion Repository: %s\n" +
                "Error Message: %s\n" +
                "Error Log: %s\n\n" +
                "With best regards,\n" +
                "SVN Mirror for Atlassian Stash\n" +
                "http://mirror-vendor.example/stash", 
                user.getDisplayName(),
                navBuilder.repo(job.getRepository()).buildAbsolute(),
                message.getSettings().getUrl(),
                job.getError() != null ? job.getError().getMessage() : "no message",
                logFile
            );
        break;
      default:
        return null;
    }

    return new MailMessage.Builder()
        .to(user.getEmailAddress())
        .from(NOTIFICATION_SENDER_EMAIL)
        .subject(subject)
        .text(body)
        .build();
  }

  private void notifyUser(final MailMessage message) {
    if (message == null) {
      return;
    }

    try {
      // Sending runs with REPO_ADMIN permission. Any failure, permission errors included, is
      // logged and not thrown.
      securityService.withPermission(Permission.REPO_ADMIN, "Notify user").call(new UncheckedOperation<Object>() {
        public Object perform() {
          notifyUserSecurely(message);
          return null;
        }
      });
    } catch (Throwable th) {
      LOG.info("Failed to send mail notification: \"" + message.getSubject() + "\"", th);
    }
  }

  final void notifyUserSecurely(MailMessage message) {
    if (message == null) {
      return;
    }

    // Checked again, because this method is reachable directly as well as through notifyUser.
    if (mailService != null && mailService.isHostConfigured()) {
      mailService.submit(message);
    }
  }

  /**
   * This method performs SubGit upgrade by resubmitting all the existed SubGit import jobs the specified list of Git repositories.
   * 
   * @param repositories Git repositories to be upgraded
   * @param userNotification whether or not the user who performs this upgrade should be notified with email
   */
  public void submitRepositoriesUpgrade(final List/*<Repository>*/ repositories, boolean userNotification) {
    final StashUser user = stashAuthenticationContext.getCurrentUser();
    final boolean notifyUser = userNotification;

    // The upgrade runs on the shared pool. It first sleeps SLEEP_BEFORE_UPGRADE (20000 ms by
    // default) before doing any work.
    threadPool.submit(new Runnable() {
      public void run() {
        //thread sleeps while Stash restarts itself to upgrade plugin
        try {
          Thread.sleep(SLEEP_BEFORE_UPGRADE);

          // The manager's lock is held for the whole batch, including the termination wait. Until
          // then, submitJob, cancelJob and the status writers block.
          synchronized (SgJobManager.this) {
            LOG.info("Upgrading " + repositories.size() + " repositories");

            List upgradeJobs = new ArrayList();
            // This pool shadows the field. It is local to this batch and is shut down after all
            // jobs are submitted.
            ExecutorService threadPool = Executors.newCachedThreadPool();
            List failedRepositories = new ArrayList();

            final long sleep;
            if (repositories.size() <= 10) {
              sleep = SYNC_JOB_INTERVAL_10_REPOSITORIES;
            } else if (repositories.size() <= 50) {
              sleep = SYNC_JOB_INTERVAL_50_REPOSITORIES;
            } else {
              sleep = SYNC_JOB_INTERVAL_MOST_FREQUENT;
            }


            for (Iterator it = repositories.iterator(); it.hasNext();) {
              Repository repository = (Repository) it.next();

              // Repositories without an installed mirror are skipped without being reported as
              // failed.
              if (!repositoryManager.isInstalled(repository.getId())) {
                // mirror wasn't installed for this repository, do nothing
                continue;
              }

              try {
                // The same interval is passed as both sleep and step.
                SgUpgradeJob upgradeJob = upgradeRepository(repository, user, sleep, sleep, threadPool);
                if (upgradeJob != null) {
                  upgradeJobs.add(upgradeJob);
                }
              } catch (Throwable th) {
                // we failed to perform upgrade job, report failure
                LOG.info("Failed to upgrade repository " + repositoryManager.getRepositoryName(repository), th);
                failedRepositories.add(repository);
              }
            }

            threadPool.shutdown();
            try {
              // The wait is bounded by the total repository count times the interval. For example,
              // 60 repositories at 5000 ms gives 300000 ms, skipped repositories included. After
              // the timeout the report is built from whatever state the jobs have reached.
              threadPool.awaitTermination(repositories.size() * sleep, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
              // we were canceled
            }

            if (notifyUser) {
              reportUpgrade(upgradeJobs, failedRepositories);
            }
          }
        } catch (InterruptedException e) {
          // perhaps we were canceled
        }
      }
    });
  }

  /**
   * Returns null, submitting nothing, when a job is already running for the repository.
   */
  final SgUpgradeJob upgradeRepository(Repository repository, StashUser user, long sleep, long step, ExecutorService threadPool) {
    SgJob submittedJob = getSubmittedJob(repository);
    if (submittedJob != null && !submittedJob.isDone()) {
      //an import job is already running
      return null; 
    }

    SgMessage sgMessage = readTranslationStatus(repository);
    // No status message means UNKNOWN_SETTINGS is used.
    SgRepositorySettings settings = (sgMessage != null) ? sgMessage.getSettings() : UNKNOWN_SETTINGS;

    SgUpgradeJob upgradeJob = new SgUpgradeJob(repository, getRepositoryRoot(repository), settings, 
        sleep, step, this, user);

    try {
      registerImportJob(upgradeJob);
      upgradeJob.submit(threadPool);
    } finally {
      // Waiters are woken whether or not registration or submission threw.
      onStateChanged();
    }

    return upgradeJob;
  }

  /**
   * The recipient is the first job's user that is set. If no job was created, or none has a user,
   * no mail is sent even when repositories failed.
   */
  final void reportUpgrade(List upgradeJobs, List failedRepositories) {
    StashUser user = null;
    for (Iterator it = upgradeJobs.iterator(); it.hasNext();) {
      SgUpgradeJob upgradeJob = (SgUpgradeJob) it.next();
      if (upgradeJob.getUser() != null) {
        user = upgradeJob.getUser();
        break;
      }
    }

    if (user == null || user.getEmailAddress() == null) {
      // no admin who started the upgrade
      return;
    }

    String body = generateUpgradeText(user, upgradeJobs, failedRepositories);
    String subject = "SubGit SVN Mirror: add-on has been upgraded";

    MailMessage.Builder builder = new MailMessage.Builder();
    builder.subject(subject);
    builder.text(body);
    builder.to(user.getEmailAddress());
    builder.from(NOTIFICATION_SENDER_EMAIL);

    notifyUser(builder.build());
  }

  private String generateUpgradeText(StashUser user, List upgradeJobs, List failedRepositories) {
    String errorsBlock = generateErrorsBlock(upgradeJobs, failedRepositories);
    String successBlock = generateSuccessBlock(upgradeJobs);

    return String.format(
        "Hello%s,\n\n" +
            "This message is to let you know that upgrade to the latest SubGit version %s build #%s has been completed.\n\n" +
            "%s" +
            "%s" +
            "With best regards,\n" +
            "SVN Mirror for Atlassian Stash\n" +
            "http://mirror-vendor.example/stash", 
            user == null ? "" : " " + user.getDisplayName(),
                getCurrentVersionNoSuffix(),
                ProductVersion.getInstance().getBuildNumber(),
                errorsBlock,
                successBlock
        );
  }

  /**
   * A trailing "-EAP" is removed. Otherwise everything from the last "-RC" on is dropped, so
   * "X-RC2" becomes "X".
   */
  private String getCurrentVersionNoSuffix() {
    String version = ProductVersion.getInstance().getVersion();
    if (version.endsWith("-EAP")) {
      return version.substring(0, version.length() - "-EAP".length());
    }
    int index = version.lastIndexOf("-RC");
    if (index >= 0) {
      return version.substring(0, index);
    }
    return version;
  }

  /**
   * Numbering runs on across projects. Projects are in name order (TreeMap keys), with
   * repositories sorted by name within each project.
   */
  private String generateErrorsBlock(List upgradeJobs, List failedRepositories) {
    Map/*<String, List<Repository>>*/ failures = extractFailures(upgradeJobs, failedRepositories);
    if (failures.isEmpty()) {
      return "";
    }

    StringBuilder json = new StringBuilder();
    
    json.append("Failure occurred while upgrading the following repositories:\n\n");
    
    int k = 1;
    for (Iterator entryIt = failures.values().iterator(); entryIt.hasNext();) {
      List repositories = (List) entryIt.next();
      for (Iterator it = repositories.iterator(); it.hasNext();) {
        Repository repository = (Repository) it.next();
        String name = repositoryManager.getRepositoryName(repository);
        json.append(k).append(". Repository \"").append(name).append("\":\n");
        
        json.append("Error message: ");
        SgUpgradeJob upgradeJob = findJob(upgradeJobs, repository);
        // Repositories that failed before a job was created have no job, so their message reads
        // "unavailable."
        if (upgradeJob == null || upgradeJob.getError() == null) {
          json.append("unavailable.");
        } else {
          json.append(upgradeJob.getError().getMessage());
          if (upgradeJob.getLogPath() != null) {
            json.append("\n");
            String absoluteServletPath = navBuilder.pluginServlets().buildAbsolute();
            String logFile = absoluteServletPath + "/subgit_mirror/projects/" + repository.getProject().getKey() + "/repos/" + repository.getSlug() + "/settings/" + upgradeJob.getLogPath();
            json.append("Debug log: ").append(logFile);
          }
        }
        
        json.append("\n\n");
        
        k++;
      }
    }

    return json.toString();
  }

  private SgUpgradeJob findJob(List upgradeJobs, Repository repository) {
    for (Iterator it = upgradeJobs.iterator(); it.hasNext();) {
      SgUpgradeJob upgradeJob = (SgUpgradeJob) it.next();
      // Matched by reference, not by equals.
      if (upgradeJob.getRepository() == repository) {
        return upgradeJob;
      }
    }
    return null;
  }

  private String generateSuccessBlock(List upgradeJobs) {
    List successfulRepositories = new ArrayList();
    for (Iterator it = upgradeJobs.iterator(); it.hasNext();) {
      SgUpgradeJob upgradeJob = (SgUpgradeJob) it.next();
      if (upgradeJob.getError() == null) {
        successfulRepositories.add(upgradeJob.getRepository());
      }
    }
    // Only jobs with no error count as successes. Repositories from failedRepositories never
    // appear here.
    Collections.sort(successfulRepositories, new Comparator() {
      public int compare(Object arg0, Object arg1) {
        String repositoryName0 = repositoryManager.getRepositoryName((Repository) arg0);
        String repositoryName1 = repositoryManager.getRepositoryName((Repository) arg1);
        return repositoryName0.compareTo(repositoryName1);
      }
    });
    StringBuilder json = new StringBuilder();
    if (successfulRepositories.isEmpty()) {
      json.append("There are no successfully upgraded repositories.\n\n");
    } else {
      json.append("The following repositories were successfully upgraded:\n");
      for (Iterator it = successfulRepositories.iterator(); it.hasNext();) {
        Repository repository = (Repository) it.next();
        String repositoryName = repositoryManager.getRepositoryName(repository);
        json.append("  ").append(repositoryName).append("\n");
      }
      json.append("\n");
    }
    return json.toString();
  }

  private Map extractFailures(List upgradeJobs, List failedRepositories) {
    // Failures include both repositories whose job could not be created and jobs that ended with
    // an error.
    List allFailures = new ArrayList(failedRepositories);
    for (Iterator jobsIt = upgradeJobs.iterator(); jobsIt.hasNext();) {
      SgUpgradeJob upgradeJob = (SgUpgradeJob) jobsIt.next();
      if (upgradeJob.getError() != null) {
        allFailures.add(upgradeJob.getRepository());
      }
    }

    // A TreeMap keeps the projects sorted by project name for the report.
    Map/*<String, List<Repository>>*/ projectFailures = new TreeMap();
    for (Iterator it = allFailures.iterator(); it.hasNext();) {
      Repository failedRepository = (Repository) it.next();
      String projectName = failedRepository.getProject().getName();
      List projectRepositories = (List) projectFailures.get(projectName);
      if (projectRepositories == null) {
        projectRepositories = new ArrayList();
        projectFailures.put(projectName, projectRepositories);
      }
      projectRepositories.add(failedRepository);
    }
    for (Iterator it = projectFailures.values().iterator(); it.hasNext();) {
      List projectRepositories = (List) it.next();
      Collections.sort(projectRepositories, new Comparator() {
        public int compare(Object arg0, Object arg1) {
          String repositoryName0 = repositoryManager.getRepositoryName((Repository) arg0);
          String repositoryName1 = repositoryManager.getRepositoryName((Repository) arg1);
          return repositoryName0.compareTo(repositoryName1);
        }
      });
    }
    return projectFailures;
  }

  /**
   * Installs translation config of SubGit.
   * 
   * @see b
   * 
   * @param proxy proxied Git repository
   * @param settings SubGit import settings
   */
  public void installConfig(SubGitRepository proxy, SgRepositorySettings settings) {
    // Null or blank config leaves any existing config file as it is. Otherwise the trimmed text is
    // written.
    if (settings.getConfig() == null || "".equals(settings.getConfig().trim())) {
      return;
    }

    File configFile = proxy.getLayout().getConfigFile();
    // A failed write is logged and not thrown.
    try {
      SVNFileUtil.writeToFile(configFile, settings.getConfig().trim(), "UTF-8");
    } catch (SVNException e) {
      LOG.info(e.getMessage(), e);
    }
  }

}
