/*
 * Copies branches and tags from a source Git repository into an empty target Git repository using
 * JGit. A caller sets the target and one of two sources: a URL, which mirrors every refs/heads
 * branch, or a local repository, whose branch refs are read to build explicit ref specs. execute
 * then validates the settings, refuses any target that is not an existing repository without refs,
 * and runs one fetch with those specs. Each step opens its own Repository through openRepository
 * and closes it in a finally block.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.model.RepoLocation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class GitRepositoryFetcher {

  private String sourceUrl;
  private File targetDir;
  /**
   * Raw list of JGit RefSpec values handed to the fetch. Both source setters overwrite it along
   * with the source URL, so whichever setter runs last decides both.
   */
  private List refSpecs;

  public String getSourceUrl() {
    return sourceUrl;
  }

  /**
   * A URL source maps each refs/heads branch onto the same name in the target; tags arrive through
   * the fetch's tag option rather than through these specs.
   */
  public void setSourceUrl(String sourceUrl) {
    this.sourceUrl = sourceUrl;

    refSpecs = Collections.singletonList(
            new RefSpec("refs/heads/*:refs/heads/*")
    );
  }

  /**
   * The specs are computed from the refs the local source holds at the moment of this call, not
   * when execute runs.
   */
  public void setSourceRepository(File sourceRepository) {
    this.sourceUrl = toGitUrl(sourceRepository);
    this.refSpecs = collectRefSpecs(sourceRepository);
  }

  public File getTargetDir() {
    return targetDir;
  }

  public void setTargetDir(File targetDir) {
    this.targetDir = targetDir;
  }

  /**
   * Validation must come first because the later steps use the fields without null checks, and the
   * emptiness check runs before the fetch writes anything.
   */
  public void execute() throws TranslatorException {
    validate();

    checkTargetEmpty();
    fetchRefs();
  }

  private void validate() throws TranslatorException {
    if (sourceUrl == null) {
      throw TranslatorException.create("Source is not specified");
    }
    if (targetDir == null) {
      throw TranslatorException.create("Target is not specified");
    }
    if (refSpecs == null) {
      throw TranslatorException.create("Ref specs are not specified");
    }
  }

  @SneakyThrows
  private void checkTargetEmpty() {
    final Repository repository = openRepository(targetDir);
    try {
      if (repository == null || !repository.getObjectDatabase().exists()) {
        throw TranslatorException.create("'%s' is not a Git repository.", targetDir);
      }
      final Map refs = repository.getAllRefs();
      if (refs.size() > 0) {
        throw TranslatorException.create("'%s' is not empty Git repository.", targetDir);
      }
    } finally {
      if (repository != null) {
        repository.close();
      }
    }
  }

  @SneakyThrows
  private void fetchRefs() {
    // A source without matching branches yields an empty spec list, and then nothing is fetched,
    // not even tags.
    if (refSpecs.size() == 0) {
      return;
    }
    final Repository repository = openRepository(targetDir);
    final FetchCommand fetchCommand = new Git(repository).fetch();
    // FETCH_TAGS pulls every tag from the source, beyond what the ref specs name.
    fetchCommand.setTagOpt(TagOpt.FETCH_TAGS);
    fetchCommand.setRemote(sourceUrl);
    fetchCommand.setRefSpecs(refSpecs);
    try {
      fetchCommand.call();
    } catch (InvalidRemoteException e) {
      throw TranslatorException.wrap(e);
    } catch (TransportException e) {
      throw TranslatorException.wrap(e);
    } catch (GitAPIException e) {
      throw TranslatorException.wrap(e);
    } finally {
      repository.close();
    }
  }

  @SneakyThrows
  private static String toGitUrl(@NotNull File path) {
    try {
      return RepoLocation.fromFile(path).toString();
    } catch (IllegalArgumentException e) {
      throw CommandException.create(e, "Cannot create Git URL for path '%s'.", path.getAbsolutePath());
    }
  }

  private List collectRefSpecs(@NotNull File repositoryDir) {
    final List refSpecs;

    final Repository sourceRepo = openRepository(repositoryDir);
    if (sourceRepo == null) {
      return Collections.emptyList();
    }
    try {
      final Map refs = sourceRepo.getAllRefs();
      refSpecs = new ArrayList();

      // A bare source is read from its refs/heads/ branches; a source with a work tree is read
      // from its remote-tracking refs under refs/remotes/origin/.
      final String refPrefix = sourceRepo.isBare() ? Constants.R_HEADS : Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/";
      for (Iterator iterator = refs.values().iterator(); iterator.hasNext(); ) {
        final Ref ref = (Ref)iterator.next();
        if (ref.getName().startsWith(refPrefix)) {
          // For a work-tree source, refs/remotes/origin/feature becomes the spec
          // refs/remotes/origin/feature:refs/heads/feature; HEAD, tags and refs outside the prefix
          // are skipped.
          final String refName = ref.getName().substring(refPrefix.length());
          refSpecs.add(new RefSpec(ref.getName() + ":" + Constants.R_HEADS + refName));
        }
      }
    } finally {
      sourceRepo.close();
    }
    return refSpecs;
  }

  @Nullable
  @SneakyThrows
  private Repository openRepository(@NotNull File dir) {
    // Accepts either a Git directory or a work tree containing .git; a path matching neither fails
    // here with TranslatorException.
    final File gitDir = GitRepositoryLayout.findGitDir(dir);
    if (gitDir == null) {
      throw TranslatorException.create("'%s' is not a Git repository.", dir);
    }
    final RepositoryBuilder builder = new RepositoryBuilder();
    try {
      builder.setGitDir(gitDir);
      // With mustExist set, a missing repository makes build throw IOException, which is rethrown
      // as TranslatorException.
      builder.setMustExist(true);
      builder.setup();
      return builder.build();
    } catch (IOException e) {
      throw TranslatorException.wrap(e);
    }
  }
}
