/*
 * Runs one unattended Subversion-to-Git translation for a configured Git directory. run fills in
 * defaults and opens a RepositorySession. It then reads the single Subversion remote's layout from
 * the repository configuration, validates the context, attaches the metadata store and starts the
 * fetch through configure. While the fetch runs, a commit listener sets a shared flag whenever a
 * translated revision number is a multiple of 128. After the session is closed, the flag decides
 * whether finish deletes the engine's working directory. Cancellation from the caller's
 * CancellationCheck is bridged into the engine's exception type and back out again.
 */
package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.CoreException;
import com.shared.lib.core.errors.SyncCancelledException;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.TranslationSpec;
import com.bridge.core.lib.translation.LimitPolicy;
import com.bridge.core.lib.translation.SearchOrder;
import org.tmatesoft.translator.graph.ChangeKind;
import com.bridge.core.lib.translation.CancellationHandler;
import com.bridge.core.lib.translation.CommitListener;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.SectionName;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.RepositoryFiles;
import com.bridge.core.lib.translation.RepositorySession;
import com.bridge.core.lib.translation.SyncRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnToGitSync {

  public static void main(String[] args) {
  }

  private File gitDir;
  private SearchOrder options;
  /**
   * Passed to MetadataStorage when the context's metadata store is created.
   */
  private ProgressTracker mode;
  /**
   * Consulted only through the canceller that createCancelListener builds around it.
   */
  private CancellationCheck progressMonitor;

  public File getGitDir() {
    return gitDir;
  }

  public void setGitDir(File gitDir) {
    this.gitDir = gitDir;
  }

  public SearchOrder getOptions() {
    return options;
  }

  public void setOptions(SearchOrder options) {
    this.options = options;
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
   * Only gitDir is mandatory; every other setting gets a default so run can proceed without
   * further setup.
   */
  private void applyDefaults() throws TranslatorException {
    if (gitDir == null) {
      throw TranslatorException.create("Git directory is not specified");
    }
    if (options == null) {
      options = new PersonIdentProvider();
    }

    if (progressMonitor == null) {
      progressMonitor = CancellationCheck.NONE;
    }
    if (mode == null) {
      mode = ProgressTracker.DEFAULT;
    }
  }

  @SneakyThrows
  public void run() {
    applyDefaults();

    // A one-element array lets the anonymous listener in configure set the flag. It is read only
    // after the session is closed.
    final boolean[] shouldOptimize = {false};
    {
      RepositorySession session = null;
      try {
        session = RepositorySession.open(gitDir);
        final TranslationContext context = session.getContext();
        // The layout is read from the configuration before validation, so a missing or ambiguous
        // mapping fails with ConfigException first.
        final RepositoryLayout repositoryLayout = parseConfig(context);
        context.validate();
        // The metadata store has to be in place before configure starts the fetch.
        context.setMetadataStore(new MetadataStorage(context, mode));
        configure(session, repositoryLayout, shouldOptimize);
      } catch (SyncCancelledException cause) {
        AppLogger.getLogger().info(cause);
        throw new CancelledException(cause, cause.getMessage());
      } catch (CoreException cause) {
        throw TranslatorException.wrap(cause);
      } finally {
        if (session != null) {
          session.close();
        }
      }
    }

    // Runs only after the session has been closed, so the directory is never deleted while the
    // engine still has it open.
    if (shouldOptimize[0]) {
      finish();
    }
  }

  /**
   * Fixes the settings for an unattended run: no name filter, every root and no revision limit
   * (-1), then runs the fetch.
   */
  private void configure(@NotNull RepositorySession session, @NotNull RepositoryLayout layout, final boolean[] shouldOptimize)
      throws CoreException {
    // The fetch uses the default section and runs synchronously inside config.run.
    final SyncRequestBuilder config = session.createFetch(SectionName.DEFAULT);

    config.setPathFilter(null);
    config.setStartRoot(null);
    config.setLimit(-1);
    config.setSearchOrder(options);
    config.setRequest(new SvnRequest(layout));
    config.setLimitPolicy(LimitPolicy.NONE);
    config.setProgressListener(new CommitListener() {
      public void onCommit(@NotNull SkipRecord skipRecord, @NotNull RootInfo revisionRoot, long revisionNumber) {
        // every 128th revision
        if ((revisionNumber & 127) == 0) {
          shouldOptimize[0] = true;
        }
      }
    });
    config.setTranslateRefs(true);
    // Cancellation is polled through this handler; its progress callbacks are left empty.
    config.setCanceller(createCancelListener(progressMonitor));
    config.run();
  }

  @SneakyThrows
  private RepositoryLayout parseConfig(TranslationContext context) {
    // Exactly one public remote is accepted: zero and several are rejected with distinct messages.
    final Collection specs = context.getSpecStore().getPublicRemotes();
    if (specs.size() == 0) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: no svn repository specified");
    }
    if (specs.size() != 1) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
    }
    final TranslationSpec spec = (TranslationSpec)specs.iterator().next();
    final EditorContext em = spec.getEditorContext();
    final Collection roots = em.getOtherRoots();
    // Trunk, branches and tags must each be mapped, in that order of checks, before the other
    // roots are examined.
    if (em.getTrunk() == null) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: no trunk mapping specified");
    } else if (em.getBranches() == null) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: no branches mapping specified");
    } else if (em.getTags() == null) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: no branches mapping specified");
    } else {
      // Exactly one extra root is required; it becomes the shelves root.
      if (roots == null || roots.size() != 1) {
        throw new ConfigException(gitDir, "Invalid git repository configuration: no shelves mapping specified");
      }

      // The first extra root becomes the shelves root; removing it from the copy leaves only the
      // roots after it, and those are appended to the branch roots.
      final RootInfo shelvesInfo = (RootInfo)em.getOtherRoots().iterator().next();
      final List shelves = new ArrayList(em.getOtherRoots());
      shelves.remove(0);

      final List branches = new ArrayList(Collections.singletonList(em.getBranches()));
      final List tags = Collections.singletonList(em.getTags());
      for (Iterator iterator = shelves.iterator(); iterator.hasNext(); ) {
        RootInfo shelf = (RootInfo)iterator.next();
        branches.add(shelf);
      }

      return new RepositoryLayout(null, em.getTrunk(), branches, shelvesInfo, tags, em.getExcludedBranches(), Collections.emptyList());
    }
  }

  private CancellationHandler createCancelListener(@NotNull final CancellationCheck cancellationCheck) {
    return new CancellationHandler() {

      public void progressRange(long startRevision, long endRevision) {
      }

      public void progress(long revisionNumber, String pathInRepo, boolean isDirectory, ChangeKind status, long numberOfRemainingChanges) {
      }

      // The caller's CancelledException is turned into the engine's SyncCancelledException with
      // the same message, and run turns it back into CancelledException. Any other exception
      // passes through unchanged.
      public void checkCancelled() throws SyncCancelledException {
        try {
          cancellationCheck.checkCancelled();
        } catch (Exception e) {
          // CancellationCheck implementations throw CancelledException without declaring it.
          if (!(e instanceof CancelledException)) {
            throw e;
          }
          throw new SyncCancelledException(e.getMessage());
        }
      }
    };
  }

  private void finish() {
    // Drops the engine's working directory (svn/) inside the Git directory; the next run makes it anew.
    FileUtils.delete(new RepositoryFiles(gitDir).getSvnDir());
  }
}
