/*
 * Writes a diagnostic report for one Git location into the application log, section by section.
 * The sections are: the attached failure, recent Subversion history, recent Git history, the
 * user-visible and active config files, registration data, and an error file. A failure attached
 * with setFailure before reportState is logged first. The two history sections and every file read
 * catch and log their own errors, so a broken section there does not stop the ones after it.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.graph.CommitGraphBuilder;
import org.tmatesoft.translator.graph.CommitHandler;
import org.tmatesoft.translator.graph.GitLogWalker;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.IndexProvider;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.TranslatorException;
import com.gitsvn.core.engine.common.ResourceUtil;
import com.bridge.core.lib.translation.RepositorySession;
import com.bridge.core.lib.translation.TranslationContext;
import com.shared.lib.core.errors.CoreException;

public class LocationStateReport {

  /**
   * Caps the number of entries shown in both the Subversion log and the Git log.
   */
  private static final int LOG_LIMIT = 16;

  private final GitLocation location;
  private Throwable failure;

  public LocationStateReport(GitLocation location) {
    this.location = location;
  }

  public LocationOptions getLocation() {
    return location.getGitSettings();
  }

  private AbstractRepository getRepositoryContext(){
    return location.getSvnLocation();
  }

  public Throwable getFailure() {
    return failure;
  }

  /**
   * Returns this, so a report can be built and run in one chain, for example new
   * LocationStateReport(location).setFailure(e).reportState().
   */
  public LocationStateReport setFailure(Throwable failure) {
    this.failure = failure;
    return this;
  }

  public void reportState(){
    AppLogger.getLogger().info("######### LOCATION STATE REPORT ############");

    final Throwable failure = getFailure();
    if ( failure != null ){
      AppLogger.getLogger().info(failure);
    }

    // Throwable is caught so that even a runtime error in the Subversion query still lets the Git
    // log and config sections run.
    try {
      runSvnLog(LOG_LIMIT, new SvnLogEntryReporter());
    } catch (Throwable e) {
      AppLogger.getLogger().info(e);
    }

    AppLogger.getLogger().info("############## GIT LOG #############");
    try {
      runGitLog();
    } catch (Throwable e) {
      AppLogger.getLogger().info(e);
    }

    AppLogger.getLogger().info("#########  USER VISIBLE REPOSITORY CONFIG  ############");
    logUserConfig();

    AppLogger.getLogger().info("#########  ACTIVE REPOSITORY CONFIG  ############");
    logActiveConfig();

    AppLogger.getLogger().info("#########  REGISTRATION DATA  ############");
    logRegistrationData();

    AppLogger.getLogger().info("#########  ERROR REPORT  ############");
    logErrorReport();

    AppLogger.getLogger().info("#########  GIT TO SVN FAILURE REPORT END  ############");
  }

  private void runSvnLog(long limit, @NotNull ISVNLogEntryHandler handler) throws TranslatorException {
    final String locationId = getLocation().getLocationId();

    AppLogger.getLogger().info("Start svn log for location '%s'", locationId);

    // The query is rooted at the location id and reads backwards from HEAD, limited to the given
    // count. applyDefaults is called after these explicit settings and before run.
    final LogQuery logQuery = getRepositoryContext().newUpdater();
    logQuery.addPath(PathSource.FROM_TRANSLATION_ROOT, locationId);
    logQuery.setLimit(limit);
    logQuery.setFromRevision(SVNRevision.HEAD);

    logQuery.applyDefaults();

    logQuery.run(handler);
  }

  private void runGitLog() throws IOException, TranslatorException {
    // setup() lets JGit fill in the remaining repository settings from the environment and the git
    // directory before build.
    final RepositoryBuilder builder = new RepositoryBuilder().setGitDir(location.getGitPath());
    builder.setup();
    final Repository repository = builder.build();

    // One ObjectReader feeds both walks. The walks and the repository are released in the finally
    // block, even when the log walk throws.
    final ObjectReader reader = repository.newObjectReader();
    final TreeWalk treeWalk = new TreeWalk(reader);
    treeWalk.setRecursive(true);
    final RevWalk revWalk = new RevWalk(reader);
    try {
      streamGitLog(LOG_LIMIT, new GitCommitReporter(treeWalk, revWalk));
    } finally {
      treeWalk.release();
      ResourceUtil.release(revWalk);
      repository.close();
    }
  }

  /**
   * Builds two ref indexes, one loaded from the location and one collected from the layout
   * mapping, and passes both to the walker with an empty list. CoreException is rewrapped,
   * so callers only see TranslatorException.
   */
  private void streamGitLog(int limit, CommitHandler visitor) throws TranslatorException {
    RepositorySession session = null;
    try {
      // The session is closed in finally only if opening it succeeded; otherwise session stays
      // null.
      session = location.openRepositorySession(ProgressTracker.DEFAULT, null);
      final TranslationContext context = session.getContext();

      final RepositoryLayout repositoryLayout = getLocation().getLayout();
      final CommitGraphBuilder builder = new CommitGraphBuilder(context, repositoryLayout);
      final IndexProvider mapper = new MappingCollector(repositoryLayout);

      final RefIndex referenceIndex = location.buildRefMap(context, null);
      final RefIndex refIndex = mapper.buildIndex(context);

      final GitLogWalker handler = new GitLogWalker(context, builder, Collections.emptyList(), referenceIndex, refIndex);
      // Each of the up to limit commits reached by the walk is passed to the given handler.
      handler.walk(limit, visitor);
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    } finally {
      if (session != null) {
        session.close();
      }
    }
  }

  private void logUserConfig(){
    logFileContents(getRepositoryContext().getTranslator().getConfigFile());
  }

  private void logActiveConfig(){
    logFileContents(getRepositoryContext().getTranslator().getRunConfigFile());
  }

  private void logErrorReport(){
    final LaunchConfiguration config = location.getSettings();
    final File file;
    // With launch settings available, the file logged is the configured data directory. Without
    // them, a notice is logged and the translator's error file is used instead.
    if ( config != null ){
      file = config.getDataDirectory();
    }else{
      AppLogger.getLogger().info("Repository options are not available.");
      file = getRepositoryContext().getTranslator().getErrorFile();
    }
    logFileContents(file);
  }

  private void logFileContents(File file){
    try {
      // A missing file is reported as a log line, not as an error. Any read failure is caught and
      // logged together with the file name.
      if ( ! file.exists() ){
        AppLogger.getLogger().info("File '%s' does not exist", file);
      }else {
        final String text = SVNFileUtil.readFile(file);
        AppLogger.getLogger().info(text);
      }
    } catch (Throwable e) {
      AppLogger.getLogger().info(e, "Failed to load file '%s'", file);
    }
  }

  private void logRegistrationData(){
    // The file is declared outside the try so the catch message can name it. String.valueOf prints
    // "null" if the failure happened before the file was resolved.
    File file = null;
    try {
      final AbstractRepository context = getRepositoryContext();
      final BaseTranslator translator = context.getTranslator();
      file = translator.getRepositoryInfoFile();

      final RegistrationSettings settings =
        RegistrationSettings.fromRepository(context.getRepositoryInfo(), translator);

      settings.clear();
      AppLogger.getLogger().info("Repository id: %s", settings.getRevision());
      AppLogger.getLogger().info("Initial revision: %s", settings.getSyncCount());
      AppLogger.getLogger().info("Installation time: %s", settings.getSyncDate());

      final String licenseId = settings.getUrl();
      AppLogger.getLogger().info("Active license id: %s", licenseId);
      // The license-bound fields are looked up only when a license id is present.
      if ( licenseId != null ){
        AppLogger.getLogger().info("User name: %s", settings.getOwner(licenseId));
        AppLogger.getLogger().info("Purchase id: %s", settings.getBranch(licenseId));

        AppLogger.getLogger().info("Registration date: %s", settings.getStartDate(licenseId));
        AppLogger.getLogger().info("Expiration date: %s", settings.getLastSeen(licenseId));

        AppLogger.getLogger().info("Supported versions: %s", settings.getConnectionMode(licenseId));
        AppLogger.getLogger().info("Supported repository id: %s", settings.getRevisionFor(licenseId));
      }

      AppLogger.getLogger().info("Registries: %s", settings.getReferences());
    } catch (Throwable e) {
      AppLogger.getLogger().info(e, "Failed to read repository info file '%s'", String.valueOf(file));
    }
  }
}
