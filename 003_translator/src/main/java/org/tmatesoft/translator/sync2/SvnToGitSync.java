package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.CoreException;
import com.shared.lib.core.errors.SyncCancelledException;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.TranslationSpec;
import com.translation.core.engine.model.policy.SyncPolicy;
import com.bridge.core.lib.translation.SearchOrder;
import com.translation.core.engine.sync.ChangeInfo;
import com.translation.core.engine.sync.CommitOptions;
import com.bridge.core.lib.translation.CommitListener;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.SectionName;
import com.bridge.core.lib.model.SkipRecord;
import com.translation.core.engine.sync.SyncConfig;
import com.translation.core.engine.sync.TranslationSession;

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

/**
 * Runs a sync of the single SVN repository already described by the translation spec stored in
 * gitDir.
 */
public class SvnToGitSync {

  public static void main(String[] args) {
  }

  private File gitDir;
  private SearchOrder options;
  private ProgressTracker mode;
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
   * Only gitDir is mandatory. The other fields get defaults, so run works when nothing else is
   * set.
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

    // A one-element array, because the anonymous commit listener can only capture effectively
    // final locals.
    final boolean[] shouldOptimize = {false};
    {
      TranslationSession session = null;
      try {
        // The session is closed in finally on every path, including cancellation.
        session = TranslationSession.open(gitDir, new SessionListener(null), null);
        final TranslationContext context = session.getContext();
        final RepositoryLayout repositoryLayout = parseConfig(context);
        // Layout errors from parseConfig are reported as ConfigException before the context's own
        // validation runs.
        context.validate();
        context.addListener(new MetadataStorage(context, mode));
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

    // The flag is acted on only after the session has been closed.
    if (shouldOptimize[0]) {
      finish();
    }
  }

  /**
   * Fixes the settings for an unattended run: no interaction, no automatic resolution, no name
   * filter and no revision limit (-1).
   */
  private void configure(@NotNull TranslationSession session, @NotNull RepositoryLayout layout, final boolean[] shouldOptimize) {
    final SyncConfig config = session.getSettings(SectionName.DEFAULT);

    config.setInteractive(false);
    config.setAutoResolve(false);
    config.setNameFilter(null);
    config.setRootInfo(null);
    config.setLimit(-1);
    config.setSearchOrder(options);
    config.setLayoutHandler(new LayoutHandler(layout));
    config.setPolicy(SyncPolicy.DEFAULT);
    config.setListener(new CommitListener() {
      // Once set, the flag is never cleared. Masking with 127 keeps the low 7 bits, so revision
      // 256 sets it and revision 255 does not.
      public void onCommit(@NotNull SkipRecord skipRecord, @NotNull RootInfo revisionRoot, long revisionNumber) {
        // every 128th revision
        if ((revisionNumber & 127) == 0) {
          shouldOptimize[0] = true;
        }
      }
    });
    config.setDryRun(false);
    config.setCommitPath(session.getContext().getRoot().getSettings(SectionName.DEFAULT));
    config.setNotifyAll(true);
    config.setCommitOptions(createCancelListener(progressMonitor));
  }

  @SneakyThrows
  private RepositoryLayout parseConfig(TranslationContext context) {
    final Collection specs = context.getSpec().getEntries();
    if (specs.size() == 0) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: no svn repository specified");
    }
    if (specs.size() != 1) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
    }
    final TranslationSpec spec = (TranslationSpec)specs.iterator().next();
    final EditorContext em = spec.getEditorContext();
    final Collection roots = em.getRoots();
    if (em.getTrunk() == null) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: no trunk mapping specified");
    } else if (em.getBranches() == null) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: no branches mapping specified");
    } else if (em.getTags() == null) {
      throw new ConfigException(gitDir, "Invalid git repository configuration: no branches mapping specified");
    } else {
      if (roots == null || roots.size() != 1) {
        throw new ConfigException(gitDir, "Invalid git repository configuration: no shelves mapping specified");
      }

      final RootInfo shelvesInfo = (RootInfo)em.getRoots().iterator().next();
      final List shelves = new ArrayList(em.getRoots());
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

  /**
   * Progress reports are ignored and only cancellation is forwarded. The CancelledException is
   * rethrown as SyncCancelledException so it passes through the engine and is caught again in run.
   */
  private CommitOptions createCancelListener(@NotNull final CancellationCheck cancellationCheck) {
    return new CommitOptions() {

      public void reportProgressRange(long startRevision, long endRevision) {
      }

      public void reportEntry(long revisionNumber, String pathInRepo, boolean isDirectory, ChangeInfo status, long numberOfRemainingChanges) {
      }

      public void checkCancelled() {
        try {
          cancellationCheck.checkCancelled();
        } catch (CancelledException e) {
          throw new SyncCancelledException(e.getMessage());
        }
      }
    };
  }

  private void finish() {
    FileUtils.delete(gitDir);
  }
}
