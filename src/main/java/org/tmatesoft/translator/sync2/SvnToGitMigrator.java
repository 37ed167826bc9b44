/*
 * Runs a one-time full translation from an SVN location into an existing bare Git repository.
 * Callers set the Git directory, SVN location and layout through the setters, then call run. run
 * checks and defaults the fields, opens a session with a metadata store attached, rejects a
 * non-bare repository, and runs a sync request built from the layout's reverse mapping. The
 * session is closed on every path, and core errors reach the caller as TranslatorException.
 */
package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.translation.RemoteMapping;
import com.bridge.core.lib.translation.PathMapping;
import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.translation.SectionName;
import com.bridge.core.lib.translation.SyncFlags;
import com.bridge.core.lib.translation.SvnSyncRequest;
import com.bridge.core.lib.translation.RepositorySession;

import java.io.File;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Prepares a full, non-incremental translation from an SVN URL into a bare Git repository using
 * the given layout.
 */
public class SvnToGitMigrator {

  @SneakyThrows
  public static void main(String[] args) {
    // Sets every field run needs, using a fixed local path and URL, then runs once.
    final SvnToGitMigrator migrator = new SvnToGitMigrator();
    migrator.setGitDir(new File("/Users/user/workspace/sandbox/inittest/repo/.git"));
    migrator.setSvnUrl(RepoLocation.fromUrl(SVNURL.parseURIEncoded("http://svn.example/repos/project")));
    migrator.setRepositoryLayout(RepositoryLayout.defaultLayout);
    migrator.setProgressMonitor(CancellationCheck.NONE);
    migrator.setMode(ProgressTracker.DEFAULT);
    migrator.run();
  }

  /**
   * These flags are passed positionally to SyncFlags, so their order here must match the
   * constructor's argument order.
   */
  private static final boolean FLAG_A = false;
  private static final boolean FLAG_B = true;
  private static final boolean FLAG_C = true;
  private static final boolean FLAG_D = false;
  private static final boolean FLAG_E = false;

  /**
   * Built once and shared by every run of every instance.
   */
  private static final SyncFlags SYNC_OPTIONS = new SyncFlags(FLAG_A, FLAG_B, FLAG_C, FLAG_D, FLAG_E);

  private File gitDir;
  private RepoLocation svnUrl;
  private RepositoryLayout repositoryLayout;
  private ProgressTracker mode;
  private CancellationCheck progressMonitor;

  public File getGitDir() {
    return gitDir;
  }

  public void setGitDir(File gitDir) {
    this.gitDir = gitDir;
  }

  public RepoLocation getSvnUrl() {
    return svnUrl;
  }

  public void setSvnUrl(RepoLocation svnUrl) {
    this.svnUrl = svnUrl;
  }

  public RepositoryLayout getRepositoryLayout() {
    return repositoryLayout;
  }

  public void setRepositoryLayout(RepositoryLayout repositoryLayout) {
    this.repositoryLayout = repositoryLayout;
  }

  public ProgressTracker getMode() {
    return mode;
  }

  public void setMode(ProgressTracker mode) {
    this.mode = mode;
  }

  public CancellationCheck getProgressMonitor() {
    return progressMonitor;
  }

  public void setProgressMonitor(CancellationCheck progressMonitor) {
    this.progressMonitor = progressMonitor;
  }

  /**
   * gitDir, svnUrl and the layout are mandatory. The monitor and mode fall back to defaults.
   */
  private void validate() throws TranslatorException {
    if (gitDir == null) {
      throw TranslatorException.create("Git directory is not specified");
    }
    if (svnUrl == null) {
      throw TranslatorException.create("SVN URL is not specified");
    }
    if (repositoryLayout == null) {
      throw TranslatorException.create("Repository layout is not specified");
    }

    // validate also fills in these two defaults, so after run the getters return the defaults
    // instead of null.
    if (progressMonitor == null) {
      progressMonitor = CancellationCheck.NONE;
    }
    if (mode == null) {
      mode = ProgressTracker.DEFAULT;
    }
  }

  @SneakyThrows
  public void run() {
    validate();

    {
      RepositorySession session = null;
      try {
        // If openSession throws, session stays null, because openSession has already closed its
        // own partly opened session. This finally block therefore never closes it twice.
        session = openSession();
        // A non-bare repository is rejected before any sync request is created.
        if (!session.getContext().isBare()) {
          throw TranslatorException.create("Git repository at '%s' is not bare\nRun `git config core.bare=true` on this repository", gitDir);
        }
        // The request uses the layout's reverse mapping and the default settings section.
        final SvnSyncRequest request = session.createSetup(createSvnAccess(), repositoryLayout.getReverseMapping(), SectionName.DEFAULT, SYNC_OPTIONS);
        // The whole history is requested, not just revisions after the last sync.
        request.setIncremental(false);
        // progressMonitor is never null here, because validate has already applied its default.
        request.setCanceller(new CancellationListener(null, progressMonitor));
        request.run();
      } catch (CoreException cause) {
        // Only CoreException is wrapped here. The TranslatorException from the bare check passes
        // through unchanged.
        throw TranslatorException.wrap(cause);
      } finally {
        if (session != null) {
          session.close();
        }
      }
    }
  }

  @NotNull
  @SneakyThrows
  private RepositorySession openSession() {
    RepositorySession session = null;
    try {
      session = RepositorySession.open(gitDir);
      // The context is validated before the metadata store is attached. If validation fails, no
      // store is created.
      session.getContext().validate();
      // mode is never null here, because validate runs before openSession.
      session.getContext().setMetadataStore(new MetadataStorage(session.getContext(), mode));
    } catch (CoreException cause) {
      // The caller never receives a session that failed setup, so it is closed here before the
      // wrapped error is thrown.
      if (session != null) {
        session.close();
      }
      throw TranslatorException.wrap(cause);
    }
    return session;
  }

  @NotNull
  private PathMapping createSvnAccess() {
    // A new mapping is built on each call, holding only the SVN location set by setSvnUrl.
    return new RemoteMapping(svnUrl, null);
  }
}
