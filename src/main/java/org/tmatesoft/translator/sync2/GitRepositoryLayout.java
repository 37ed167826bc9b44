/*
 * Resolves where a repository's Git directory is and derives the fixed paths the translator uses
 * inside it. The hook file paths come from a hooks directory that defaults to gitDir/hooks but can
 * be replaced, while the engine's own area lives under gitDir/svn with its own hooks and logs
 * subdirectories. detectServerType inspects the hooks setup to recognise a GitLab-managed
 * repository.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.AppLogger;

public class GitRepositoryLayout {
  private static final String HOOKS_DIR_NAME = "hooks";
  private static final String UPDATE_HOOK_NAME = "update";
  public static final String POST_RECEIVE_HOOK_NAME = "post-receive";
  public static final String PRE_RECEIVE_HOOK_NAME = "pre-receive";

  private static final String SVN_DIR_NAME = "svn";
  private static final String LOGS_DIR_NAME = "logs";

  private final File gitDir;
  private File hooksDir;

  public static GitRepositoryLayout forGitDir(File gitDir) {
    return new GitRepositoryLayout(gitDir);
  }

  /**
   * When no repository is found, the given directory itself is treated as the Git directory, so a
   * layout is always returned.
   */
  public static GitRepositoryLayout forPath(File anyDir) {
    File gitDir = findGitDir(anyDir);
    if (gitDir == null) gitDir = anyDir;
    return forGitDir(gitDir);
  }

  @Nullable
  public static File findGitDir(@NotNull File repoPath) {
    final RepositoryBuilder builder = new RepositoryBuilder().setGitDir(repoPath);

    Repository repo = null;
    try {
      builder.setup();
      repo = builder.build();
      if (repo != null && repo.getObjectDatabase() != null && repo.getObjectDatabase().exists()) {
        return repo.getDirectory();
      }
      if (repo != null) {
        repo.close();
        repo = null;
      }
      // Throwing here routes a directory without an object database into the .git fallback below.
      throw new RepositoryNotFoundException(repoPath);
    } catch (RepositoryNotFoundException e) {
      File workTree = new File(repoPath, Constants.DOT_GIT);

      final RepositoryBuilder builder2 = new RepositoryBuilder().setGitDir(workTree);
      builder2.setGitDir(workTree);
      try {
        builder2.setup();
        repo = builder2.build();
      } catch (IllegalArgumentException ignored) {
        return null;
      } catch (IOException ignored) {
        return null;
      }
      if (repo != null && repo.getObjectDatabase() != null && repo.getObjectDatabase().exists()) {
        return workTree;
      } else {
        return null;
      }
    } catch (IllegalArgumentException cause) {
      return null;
    } catch (IOException cause) {
      return null;
    } finally {
      // Covers both attempts, because the fallback also stores its opened repository in repo.
      if (repo != null) {
        repo.close();
      }
    }
  }

  public GitRepositoryLayout(@NotNull File gitDir) {
    this.gitDir = gitDir;
    // Every hook file getter resolves against the current value, so calling setHooksDir later also
    // moves those paths.
    this.hooksDir = hooksDirOf(getGitDir());
  }

  public void setHooksDir(File hooksDir) {
    this.hooksDir = hooksDir;
  }

  public File getGitDir() {
    return gitDir;
  }

  public File getHooksDir() {
    return hooksDir;
  }

  public File getUpdateHook() {
    return resolveInHooks(UPDATE_HOOK_NAME);
  }

  public File getPostReceiveHook() {
    return resolveInHooks(POST_RECEIVE_HOOK_NAME);
  }

  private File resolveInHooks(String name) {
    return new File(getHooksDir(), name);
  }

  public File getPreReceiveHook() {
    return resolveInHooks(PRE_RECEIVE_HOOK_NAME);
  }

  /** Where the blocking hooks installed for the time of a translation are kept: svn/hooks. */
  public File getTemporaryHooksDir() {
    // Yields gitDir/svn/hooks, kept separate from the live hooks directory.
    return hooksDirOf(getSvnDir());
  }

  public File getSvnDir() {
    return new File(getGitDir(), SVN_DIR_NAME);
  }

  public File getLogsDir() {
    return new File(getSvnDir(), LOGS_DIR_NAME);
  }

  private static File hooksDirOf(File dir) {
    return new File(dir, HOOKS_DIR_NAME);
  }

  @Nullable
  public HookHost detectServerType() {
    File maybeHooks = getHooksDir();
    if (SVNFileType.getType(maybeHooks) != SVNFileType.SYMLINK) return null;

    String to = SVNFileUtil.getSymlinkName(maybeHooks);
    String serverName = HookHost.GITLAB.toString().toLowerCase();
    if (to == null || !to.toLowerCase().contains(serverName)) return null;

    File preReceive = getPreReceiveHook();
    if (!preReceive.isFile()) return null;

    try {
      // The match ignores case; a read failure is logged at info level and treated as no match.
      if (!SVNFileUtil.readFile(preReceive).toLowerCase().contains(serverName)) return null;
    } catch (SVNException cause) {
      AppLogger.getLogger().info(cause);
      return null;
    }

    return HookHost.GITLAB;
  }
}
