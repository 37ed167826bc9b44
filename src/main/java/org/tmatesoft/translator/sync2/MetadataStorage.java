/*
 * Keeps a map from Git commits to Subversion revisions as Git notes on one dedicated ref. Each
 * note is the text "r<revision> <path>", attached to a commit id and held in the tree of the ref's
 * tip commit. Every change writes a new note tree and a new commit whose parent is the old tip,
 * then moves the ref. recordMapping and removeMappings add or drop notes; findMapping,
 * getMappingsSince and queryMappings read the current tree; resetToRevision and rewriteMetadata
 * walk the ref's history. Formatting and parsing a note need exactly one public remote and the
 * repository root path, which is fetched once and cached.
 */
package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.MalformedDataException;
import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RefUpdates;
import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RevisionRecord;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.gitsvn.core.engine.common.ResourceUtil;
import com.bridge.core.lib.translation.PathRevision;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.shared.git.core.util.ResultUnwrapper;
import com.bridge.core.lib.translation.TextUtils;
import com.bridge.core.lib.translation.TranslationBase;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.TranslationSpec;
import com.bridge.core.lib.translation.history.HistoryIterator;
import com.translation.engine.core.model.RevisionRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class MetadataStorage extends TranslationBase {

  /**
   * The public constructor always passes this ref as metadataRef, so every read and write here
   * goes through its tip commit.
   */
  public static final GitRef REF = GitRef.create("refs/svn/map");

  /** The ref refs/notes/commits is made to follow, so that git log shows the revisions. */
  public static final GitRef NOTES_REF = REF;

  /**
   * The name and the email below make up the identity of every metadata commit this class writes.
   */
  private static final String AUTHOR_NAME = "subgit";

  private static final String SUPPORT_EMAIL = "support@mirror.example";

  private final GitRef metadataRef;
  private final ProgressTracker store;
  /**
   * Repository root path without its leading slash. It stays null until the first
   * getRepositoryPath call fills it, and it is then reused for the object's lifetime.
   */
  private String svnRoot;

  public MetadataStorage(@NotNull TranslationContext context, @NotNull ProgressTracker store) {
    this(context, store, REF);
  }

  private MetadataStorage(@NotNull TranslationContext context, @NotNull ProgressTracker store, @NotNull GitRef metadataRef) {
    super(context);
    this.metadataRef = metadataRef;
    this.store = store;
  }

  @NotNull
  private GitRef getMetadataRef() {
    return metadataRef;
  }

  @NotNull
  private ProgressTracker getStore() {
    // A null store falls back to NONE, so recordEntry can always send its event without a null
    // check.
    if (store == null) {
      return ProgressTracker.NONE;
    }
    return store;
  }

  @SneakyThrows
  @NotNull
  private TranslationSpec getSingleRemote() {
    Collection<TranslationSpec> publicRemotes = getContext().getRemotes().getPublicRemotes();
    // Zero public remotes throws, and so do two or more; note formatting and parsing depend on
    // there being exactly one.
    if (publicRemotes.size() != 1) {
      throw new CoreException("Metadata storage supports single remote, but the number of public remotes is " + publicRemotes.size());
    }
    return firstRemote(publicRemotes);
  }

  @NotNull
  private TranslationSpec firstRemote(@NotNull Collection<TranslationSpec> remotes) {
    Iterator<TranslationSpec> it = remotes.iterator();
    // Fails on an empty collection. getSingleRemote has already checked that the size is 1, so the
    // check passes on that path.
    ResultUnwrapper.check(it.hasNext());
    return it.next();
  }

  private void recordEntry(Direction direction, RevisionRecord revisionRecord, long lastChangedRev, SkipRecord skipRecord) {
    // The event carries the repository id, the direction, and a record built from the root path,
    // revision and commit.
    getStore().onEvent(new RepositoryEvent(
        getContext().getConfig().getRepositoryId(),
        direction,
        revisionRecord,
        lastChangedRev,
        skipRecord));

  }

  @Nullable
  public PathRevision findMapping(@NotNull SkipRecord skipRecord) {
    // Before any mapping is recorded the ref does not exist, so every lookup returns null.
    final SkipRecord treeId = getMetadataTree();
    if (treeId == null) {
      return null;
    }

    return readMappingFromTree(skipRecord, treeId);
  }

  @SneakyThrows
  @Nullable
  private SkipRecord getMetadataTree() {
    final SkipRecord commitId = getContext().resolveRef(getMetadataRef());
    if (commitId == null) {
      return null;
    }

    RevCommit commit = getContext().getCommit(commitId);
    // The notes live directly in the tip commit's tree, so this tree id is all the readers need.
    SkipRecord treeId = SkipRecord.fromTree(commit.getTree());
    if (treeId == null) {
      return null;
    }
    return treeId;
  }

  @SneakyThrows
  @NotNull
  public SkipRecord commitMapping(@NotNull CommitBuilder commitBuilder, String message, @NotNull PathRevision mapping) {
    // The message is set before the commit is written, so it is part of the commit id that the new
    // note is then attached to.
    commitBuilder.setMessage(message);
    SkipRecord commit = getContext().writeCommit(commitBuilder);
    recordMapping(commit, mapping, Direction.SVN_TO_GIT);
    return commit;
  }

  public void storeMapping(@NotNull SkipRecord skipRecord, @NotNull PathRevision mapping) {
    // Same write as commitMapping, except that the commit already exists and the event direction
    // is GIT_TO_SVN.
    recordMapping(skipRecord, mapping, Direction.GIT_TO_SVN);
  }

  @SneakyThrows
  public void recordMapping(@NotNull SkipRecord skipRecord, @NotNull PathRevision mapping, @NotNull Direction direction) {
    // With no tip yet, the tree and the parent stay null: the note map starts empty and the new
    // metadata commit has no parent.
    SkipRecord parentCommit = getContext().resolveRef(getMetadataRef());
    RevCommit verifiedCommit = null;
    SkipRecord tree = null;
    if (parentCommit == null) {
    } else {
      verifiedCommit = getContext().getCommit(parentCommit);
      tree = SkipRecord.fromTree(verifiedCommit.getTree());
    }

    // The tree is written first because the new metadata commit must point at it; updateRef then
    // moves the ref to that commit.
    SkipRecord treeId = writeNoteTree(getContext(), skipRecord, tree, mapping);
    updateRef(getContext(), verifiedCommit, treeId);

    long svnRevision = mapping.getRevision();
    // This runs after the ref has moved, so if there is no root for the single remote, the check
    // throws with the note already stored and no event sent.
    RootInfo rootFolder = ResultUnwrapper.check(mapping.getRoot(getSingleRemote()), "Unknown mapping");
    recordEntry(direction, new RevisionRecord(rootFolder.getPath(), svnRevision, skipRecord), svnRevision, skipRecord);
  }

  /**
   * Records that the revision of the root at branchPath of the project at projectPath (both
   * relative to the repository root) maps to the commit, as a fetch of it would.
   */
  @SneakyThrows
  public void store(@NotNull String projectPath, @NotNull String branchPath, long revision, @NotNull SkipRecord commit) {
    RepoLocation root = getContext().getRepositoryProvider(getSingleRemote()).getRepoLocation();
    // For example, projectPath "/proj/" and branchPath "trunk/" give "proj/trunk". An empty
    // projectPath gives "/trunk", which the outer trim turns into "trunk".
    String path = trimSlashes(trimSlashes(projectPath) + "/" + trimSlashes(branchPath));
    recordMapping(commit, new PathRevision(root.resolve(path), revision, null), Direction.SVN_TO_GIT);
  }

  @Override
  public RevisionRecord createRecord(String uuid, @NotNull String path, long revision, @NotNull SkipRecord skipRecord) {
    return super.createRecord(uuid, path, revision, skipRecord);
  }

  @SneakyThrows
  @NotNull
  private SkipRecord writeNoteTree(@NotNull TranslationContext context, @NotNull SkipRecord gitCommit,
                                    @Nullable SkipRecord parentTreeId, @NotNull PathRevision mapping) {

    ObjectReader reader = context.getRepository().newObjectReader();
    ObjectInserter writer;
    try {
      // An IllegalArgumentException from creating the inserter is wrapped into the module's
      // checked error type.
      writer = context.getRepository().newObjectInserter();
    } catch (IllegalArgumentException e) {
      throw CoreException.wrap(e);
    }

    try {
      NoteMap noteMap;
      // With no parent tree, the result holds only the one new note; otherwise it is the old notes
      // plus this one.
      if (parentTreeId != null) {
        noteMap = NoteMap.readTree(reader, parentTreeId.getId());
      } else {
        noteMap = NoteMap.newEmptyMap();
      }

      String noteText = formatMapping(mapping);
      // NoteMap.set replaces any note already on that commit, so a commit carries at most one
      // mapping. The text is stored as a blob through the inserter.
      noteMap.set(gitCommit.getId(), noteText, writer);

      // The tree id is taken first; flush then makes the tree and the note blob readable before
      // any commit refers to them.
      SkipRecord result = SkipRecord.of(noteMap.writeTree(writer));
      writer.flush();
      return result;
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } finally {
      // Both the reader and the inserter are released on success and on failure alike.
      ResourceUtil.release(reader);
      ResourceUtil.release(writer);
    }
  }

  @SneakyThrows
  @Nullable
  private PathRevision readMappingFromTree(@NotNull SkipRecord skipRecord, @Nullable SkipRecord treeId) {
    ObjectReader reader = getContext().getRepository().newObjectReader();
    ObjectInserter writer;
    try {
      writer = getContext().getRepository().newObjectInserter();
    } catch (IllegalArgumentException e) {
      throw CoreException.wrap(e);
    }
    try {
      if (treeId == null) {
        return null;
      }
      NoteMap noteMap;
      noteMap = NoteMap.readTree(reader, treeId.getId());
      if (noteMap == null) {
        return null;
      }

      ObjectId blob = noteMap.get(skipRecord.getId());
      // A commit without a note, or a note whose blob is absent from the object database, counts
      // as unmapped.
      if (blob == null || !reader.has(blob)) {
        return null;
      }

      ObjectLoader loader = reader.open(blob);
      byte[] data = loader.getBytes();

      // Notes are written and read as UTF-8 text.
      String note = new String(data, "UTF-8");

      return parseMapping(note);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } finally {
      ResourceUtil.release(reader);
      ResourceUtil.release(writer);
    }
  }

  @NotNull
  private String formatMapping(@NotNull PathRevision mapping) {
    TranslationSpec translationSpec = getSingleRemote();
    // Throws if the mapping has no root for the single remote.
    RootInfo rootFolder = ResultUnwrapper.check(mapping.getRoot(translationSpec));

    RepoLocation repoLocation = translationSpec.getRepository().locate(rootFolder.getPath(), false);

    String repositoryRoot = getRepositoryPath();
    String resolvedPath = repoLocation.getPath();
    // Worked example: with svnRoot "repos/main", the resolved path "/repos/main/trunk" becomes
    // "repos/main/trunk". Cutting svnRoot's length leaves "/trunk" and then "trunk", and revision
    // 42 gives the note "r42 trunk". The resolved path is expected to start with the repository
    // root.
    if (resolvedPath.startsWith("/")) {
      resolvedPath = resolvedPath.substring("/".length());
    }

    String knownPart = resolvedPath.substring(repositoryRoot.length());
    if (knownPart.startsWith("/")) {
      knownPart = knownPart.substring("/".length());
    }

    long rev = mapping.getRevision();
    return "r" + rev + " " + knownPart;
  }

  @SneakyThrows
  private String getRepositoryPath() {
    // Only a successful lookup sets the cache, so a failed one leaves it null and the next call
    // tries again.
    if (svnRoot == null) {
      TranslationSpec translationSpec = getSingleRemote();
      final SVNRepository repository = getContext().getRepositoryProvider(translationSpec).getSvnRepository();
      try {
        svnRoot = repository.getRepositoryRoot(true).getPath();
        if (svnRoot.startsWith("/")) {
          svnRoot = svnRoot.substring("/".length());
        }
      } catch (SVNException e) {
        throw CoreException.wrap(e);
      } finally {
        // The session is closed after every lookup, whether it succeeded or threw.
        repository.closeSession();
      }
    }
    return svnRoot;
  }

  @SneakyThrows
  @NotNull
  private PathRevision parseMapping(@NotNull String note) {
    int pos = note.indexOf(' ');
    // A note needs a space after at least one character before it. Text with no space, or starting
    // with a space, is rejected.
    if (pos == -1 || pos == 0) {
      failBadMetadata(note);
    }

    String path = note.substring(pos + 1);
    // The first character is skipped without being checked. For "r42 trunk", pos is 3, the
    // revision text is "42" and the path is "trunk"; for "r trunk", the empty revision text fails
    // to parse and is rejected.
    String name = note.substring("r".length(), pos);

    long rev = -1;
    try {
      rev = Long.parseLong(name);
    } catch (NumberFormatException e) {
      failBadMetadata(note);
    }
    if (rev < 0) {
      failBadMetadata(note);
    }

    TranslationSpec translationSpec = getSingleRemote();
    RepositoryProvider provider = getContext().getRepositoryProvider(translationSpec);
    RepoLocation repoLocation = provider.getRepoLocation();
    // The stored path is relative to the repository root, so it is resolved against the single
    // remote's repository location.
    return new PathRevision(repoLocation.resolve(path), rev, provider.getRootInfo(true));
  }

  @SneakyThrows
  private void failBadMetadata(@NotNull String note) {
    // Always throws. @SneakyThrows lets the checked exception out of a method that declares none,
    // so callers never continue past a call to it.
    throw new MalformedDataException("Bad metadata string " + note + "; the format should be \"r<revision> <path>\"");
  }

  @SneakyThrows
  private void updateRef(@NotNull TranslationContext context, @Nullable RevCommit parentCommit, @NotNull SkipRecord treeId) {
    // Each update adds one commit on top of the current tip, so the ref's history keeps every
    // earlier note tree.
    CommitBuilder commitBuilder = buildCommit(parentCommit, treeId);
    SkipRecord commitId = context.writeCommit(commitBuilder);

    RefUpdates.update(context, metadataRef, commitId, true);
  }

  @NotNull
  private CommitBuilder buildCommit(@Nullable RevCommit parentCommit, @NotNull SkipRecord treeId) {
    CommitBuilder commitBuilder = new CommitBuilder();

    PersonIdent ident = createSupportIdent();

    commitBuilder.setAuthor(ident);
    commitBuilder.setCommitter(ident);
    commitBuilder.setTreeId(treeId.getId());
    // A non-first metadata commit takes the old tip as its only parent and carries over its
    // encoding and message.
    if (parentCommit != null) {
      commitBuilder.setParentId(parentCommit.copy());
      commitBuilder.setEncoding(parentCommit.getEncoding());
      commitBuilder.setMessage(parentCommit.getFullMessage());
    }
    return commitBuilder;
  }

  @NotNull
  /** The identity the metadata commits and ref updates are made with. */
  public static PersonIdent getCommitter() {
    return createSupportIdent();
  }

  public static PersonIdent createSupportIdent() {
    // The time and timezone are read on each call, so every metadata commit is stamped with the
    // moment it was built.
    long commitTime = SystemReader.getInstance().getCurrentTime();
    int tzOffset = SystemReader.getInstance().getTimezone(commitTime);
    return new PersonIdent(AUTHOR_NAME, SUPPORT_EMAIL, commitTime, tzOffset);
  }

  @SneakyThrows
  public void resetToRevision(long maxRevision) {
    // With no metadata ref there is nothing to reset.
    SkipRecord tipSkipRecord = getContext().resolveRef(getMetadataRef());
    if (tipSkipRecord == null) {
      return;
    }

    RevCommit targetCommit = null;
    NoteMap parentNoteMap = null;
    RevCommit parentCommit = null;
    ObjectReader noteReader = getContext().getRepository().newObjectReader();
    RevWalk walk = new RevWalk(getContext().getRepository());
    try {
      RevCommit tipCommit = walk.lookupCommit(tipSkipRecord.getId());
      walk.parseCommit(tipCommit);
      HistoryIterator it = TextUtils.historyOf(walk, tipCommit);

      while (it.hasNext()) {
        RevCommit commit = (RevCommit) it.next();

        NoteMap noteMap = NoteMap.readTree(noteReader, commit.getTree());
        // The first commit the history yields only becomes the candidate; each later commit is
        // used to find the note that the candidate added.
        if (parentCommit == null) {
          parentCommit = commit;
          parentNoteMap = noteMap;
        } else {
          // Worked example with maxRevision 10: the tip added r12, which is over the limit, so the
          // walk moves on. The next commit added r9, so that commit becomes the new tip and every
          // later note is dropped.
          long rev = getRevisionBetween(noteReader, parentCommit, parentNoteMap, commit, noteMap);
          if (SVNRevision.isValidRevisionNumber(rev) && rev <= maxRevision) {
            targetCommit = parentCommit;
            break;
          }
          parentCommit = commit;
          parentNoteMap = noteMap;
        }
      }

      //edge case - the first commit in history
      if (targetCommit == null) {
        // The oldest commit is compared against nothing, so its first note counts as the one it
        // added.
        long rev = getRevisionBetween(noteReader, parentCommit, parentNoteMap, null, null);
        if (SVNRevision.isValidRevisionNumber(rev) && rev <= maxRevision) {
          targetCommit = parentCommit;
        }
      }

      // When no commit added a revision within the limit, the ref is deleted and all mappings are
      // gone.
      if (targetCommit != null) {
        RefUpdates.update(getContext(), getMetadataRef(), SkipRecord.of(targetCommit.toObjectId()), true);
      } else {
        RefUpdates.delete(getContext(), getMetadataRef());
      }
    } catch (IncorrectObjectTypeException e) {
      throw CoreException.wrap(e);
    } catch (MissingObjectException e) {
      throw CoreException.wrap(e);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } finally {
      walk.dispose();
      ResourceUtil.release(noteReader);
    }
  }

  @Nullable
  private PathRevision findMappingBetween(@NotNull ObjectReader reader,
                                               @NotNull RevCommit baseCommit,
                                               @NotNull NoteMap baseNoteMap,
                                               @Nullable RevCommit terminalCommit,
                                               @Nullable NoteMap terminalNoteMap) {
    Note note = findNewNote(reader, baseCommit, baseNoteMap, terminalCommit, terminalNoteMap);
    return readMapping(reader, note);
  }

  @Nullable
  @SneakyThrows
  private PathRevision readMapping(@NotNull ObjectReader reader, @Nullable Note note) {

    ObjectId id;
    // A null note, a note without data, or data absent from the object database all give null.
    if (note == null || (id = note.getData()) == null || !reader.has(id)) {
      return null;
    }

    ObjectLoader loader = reader.open(id);
    byte[] data = loader.getBytes();

    String message = new String(data, "UTF-8");

    return parseMapping(message);
  }

  // The first note of the base map that the terminal map does not contain
  @SneakyThrows
  @Nullable
  private Note findNewNote(@NotNull ObjectReader reader,
                           @NotNull RevCommit baseCommit,
                           @NotNull NoteMap baseNoteMap,
                           @Nullable RevCommit terminalCommit,
                           @Nullable NoteMap terminalNoteMap) {
    // contains matches on the annotated commit id, so a base note counts as new only when the
    // terminal map has no note for that commit at all. A null terminal map makes the first note in
    // iteration order count as new.
    for (Note note : baseNoteMap) {
      if (terminalNoteMap != null && terminalNoteMap.contains(note)) {
        continue;
      }
      return note;
    }
    return null;
  }

  private long getRevisionBetween(@NotNull ObjectReader reader, @NotNull RevCommit baseCommit,
                                  @NotNull NoteMap baseNoteMap, @Nullable RevCommit terminalCommit,
                                  @Nullable NoteMap terminalNoteMap) {
    PathRevision PathRevision = findMappingBetween(reader, baseCommit, baseNoteMap, terminalCommit, terminalNoteMap);
    // -1 stands for no new note, and the callers' isValidRevisionNumber checks reject it.
    return PathRevision == null ? -1 : PathRevision.getRevision();
  }

  @SneakyThrows
  public Map getMappingsSince(long svnRevision) {
    // Keyed by the annotated commit. The HashMap gives no order, and every note's text must parse
    // or the call throws.
    Map<SkipRecord, PathRevision> mapping = new HashMap<SkipRecord, PathRevision>();

    final SkipRecord treeId = getMetadataTree();
    if (treeId != null) {
      ObjectReader reader = getContext().getRepository().newObjectReader();

      try {
        NoteMap noteMap = NoteMap.readTree(reader, treeId.getId());
        Iterator<Note> it = noteMap.iterator();
        while (it.hasNext()) {
          Note note = it.next();
          SkipRecord gitCommit = SkipRecord.fromTree(note.copy());

          ObjectLoader loader = reader.open(note.getData());
          byte[] data = loader.getBytes();
          String encoded = new String(data, "UTF-8");
          PathRevision PathRevision = parseMapping(encoded);
          if (svnRevision != -1 && PathRevision.getRevision() >= svnRevision) {
            mapping.put(gitCommit, PathRevision);
          }
        }
      } catch (IncorrectObjectTypeException e) {
        throw CoreException.wrap(e);
      } catch (CorruptObjectException e) {
        throw CoreException.wrap(e);
      } catch (MissingObjectException e) {
        throw CoreException.wrap(e);
      } catch (IOException e) {
        throw CoreException.wrap(e);
      } finally {
        ResourceUtil.release(reader);
      }
    }

    return mapping;
  }

  /**
   * The commits recorded for the root at branchPath of the project at projectPath (both relative
   * to the repository root) whose revision lies in the range, by ascending revision and at most
   * the range's limit of them when that is positive.
   */
  @NotNull
  public List<RevisionRecord> queryMappings(@NotNull String projectPath, @NotNull String branchPath, @NotNull RevisionRange range)
      throws CoreException {
    // Built the same way as in store, so the stored paths compare equal after trimming slashes.
    String path = trimSlashes(trimSlashes(projectPath) + "/" + trimSlashes(branchPath));
    List<RevisionRecord> records = new ArrayList<RevisionRecord>();
    final SkipRecord treeId = getMetadataTree();
    if (treeId == null) {
      return records;
    }
    ObjectReader reader = getContext().getRepository().newObjectReader();
    try {
      for (Note note : NoteMap.readTree(reader, treeId.getId())) {
        String text = new String(reader.open(note.getData()).getBytes(), "UTF-8").trim();
        int space = text.indexOf(' ');
        // Only trimmed notes that start with 'r', contain a space and whose path equals this
        // root's path are kept; notes for other roots are skipped.
        if (!text.startsWith("r") || space < 0 || !trimSlashes(text.substring(space + 1)).equals(path)) {
          continue;
        }
        // The revision is the text between 'r' and the first space; non-numeric text ends in a
        // MalformedDataException.
        long revision = Long.parseLong(text.substring(1, space));
        if (range.contains(revision)) {
          // The record takes branchPath as passed in, and the note's own id, which is the commit
          // the note is attached to.
          records.add(new RevisionRecord(branchPath, revision, SkipRecord.of(note)));
        }
      }
    } catch (NumberFormatException e) {
      throw new MalformedDataException("Bad metadata string; the format should be \"r<revision> <path>\"", e);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } finally {
      ResourceUtil.release(reader);
    }
    Collections.sort(records, new Comparator<RevisionRecord>() {
      public int compare(RevisionRecord first, RevisionRecord second) {
        // Compares instead of subtracting, so revision gaps too large for an int cannot change the
        // order.
        return first.getRevision() < second.getRevision() ? -1 : first.getRevision() == second.getRevision() ? 0 : 1;
      }
    });
    // For example, five matches with limit 2 return the two lowest revisions. The result is then a
    // view of the sorted list, and a limit of 0 or less returns every match.
    return range.getLimit() > 0 && records.size() > range.getLimit() ? records.subList(0, (int) range.getLimit()) : records;
  }

  /**
   * Drops the mappings recorded for the root at branchPath of the project at projectPath (both
   * relative to the repository root) with one more commit on the metadata ref.
   */
  public void removeMappings(@NotNull String projectPath, @NotNull String branchPath) throws CoreException {
    String path = trimSlashes(trimSlashes(projectPath) + "/" + trimSlashes(branchPath));
    // With no metadata ref there are no mappings to remove.
    SkipRecord tip = getContext().resolveRef(getMetadataRef());
    if (tip == null) {
      return;
    }
    RevCommit tipCommit = getContext().getCommit(tip);
    ObjectReader reader = getContext().getRepository().newObjectReader();
    ObjectInserter inserter = getContext().getRepository().newObjectInserter();
    try {
      NoteMap notes = NoteMap.readTree(reader, tipCommit.getTree());
      List<ObjectId> removed = new ArrayList<ObjectId>();
      for (Note note : notes) {
        String text = new String(reader.open(note.getData()).getBytes(), "UTF-8").trim();
        int space = text.indexOf(' ');
        // Unlike queryMappings, the 'r' prefix is not checked; any note whose text after the first
        // space names this root is dropped.
        if (space >= 0 && trimSlashes(text.substring(space + 1)).equals(path)) {
          removed.add(note.copy());
        }
      }
      // Nothing matched, so no tree and no commit are written and the ref stays where it is.
      if (removed.isEmpty()) {
        return;
      }
      // Removal happens only after the loop above, so the map is not changed while it is being
      // iterated.
      for (ObjectId commit : removed) {
        notes.remove(commit);
      }
      SkipRecord treeId = SkipRecord.of(notes.writeTree(inserter));
      inserter.flush();
      // The new commit has the old tip as its parent, so the dropped notes remain reachable in the
      // ref's history.
      updateRef(getContext(), tipCommit, treeId);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } finally {
      ResourceUtil.release(reader);
      ResourceUtil.release(inserter);
    }
  }

  @NotNull
  private static String trimSlashes(@NotNull String path) {
    // Repeats until no slash is left at either end, so "//a/b//" becomes "a/b". A string made only
    // of slashes becomes empty.
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  @SneakyThrows
  public void rewriteMetadata() {
    SkipRecord tipSkipRecord = getContext().resolveRef(getMetadataRef());
    if (tipSkipRecord == null) {
      return;
    }

    Map<RevCommit, Note> newNotes = new HashMap<RevCommit, Note>();
    Map<RevCommit, PathRevision> newMappings = new HashMap<RevCommit, PathRevision>();
    // Commits that added a valid mapping, in the order the history yields them; the two maps give
    // each one its note and its parsed mapping.
    List<RevCommit> commits = new ArrayList<RevCommit>();
    NoteMap parentNoteMap = null;
    RevCommit parentCommit = null;
    long prevRevNumber = -1;
    // Stays true while each revision found is no greater than the one found before it. The first
    // increase means the chain needs rebuilding.
    boolean fastExport = true;
    ObjectReader noteReader = getContext().getRepository().newObjectReader();
    RevWalk walk = new RevWalk(getContext().getRepository());
    try {
      RevCommit commit = walk.lookupCommit(tipSkipRecord.getId());
      walk.parseCommit(commit);
      HistoryIterator it = TextUtils.historyOf(walk, commit);

      while (it.hasNext()) {
        commit = (RevCommit) it.next();

        NoteMap noteMap = NoteMap.readTree(noteReader, commit.getTree());
        if (parentCommit == null) {
          parentCommit = commit;
          parentNoteMap = noteMap;
        } else {
          // Finds the note the candidate added compared with the commit yielded after it, as in
          // resetToRevision.
          Note note = findNewNote(noteReader, parentCommit, parentNoteMap, commit, noteMap);
          PathRevision mapping = readMapping(noteReader, note);

          // A commit whose added note is missing or has no valid revision is left out of the
          // rewrite, so its note does not reach the rebuilt chain.
          if (mapping != null && SVNRevision.isValidRevisionNumber(mapping.getRevision())) {
            commits.add(parentCommit);
            newNotes.put(parentCommit, note);
            newMappings.put(parentCommit, mapping);
            if (prevRevNumber == -1) {
              prevRevNumber = mapping.getRevision();
            } else {
              // Example: if the tip added r5 and the commit yielded after it added r7, then 7 > 5
              // marks the chain as out of order.
              if (mapping.getRevision() > prevRevNumber) {
                fastExport = false;
              }
              prevRevNumber = mapping.getRevision();
            }
          }

          parentCommit = commit;
          parentNoteMap = noteMap;
        }
      }

      //edge case - the first commit in history
      if (parentCommit != null && parentNoteMap != null) {
        // The oldest commit is compared against nothing, so its first note is taken as the one it
        // added.
        Note note = findNewNote(noteReader, parentCommit, parentNoteMap, null, null);
        PathRevision mapping = readMapping(noteReader, note);

        if (mapping != null && SVNRevision.isValidRevisionNumber(mapping.getRevision())) {
          commits.add(parentCommit);
          newNotes.put(parentCommit, note);
          newMappings.put(parentCommit, mapping);
          if (prevRevNumber == -1) {
            prevRevNumber = mapping.getRevision();
          } else {
            if (mapping.getRevision() > prevRevNumber) {
              fastExport = false;
            }
            prevRevNumber = mapping.getRevision();
          }
        }
      }
    } catch (IncorrectObjectTypeException e) {
      throw CoreException.wrap(e);
    } catch (MissingObjectException e) {
      throw CoreException.wrap(e);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } finally {
      walk.dispose();
      ResourceUtil.release(noteReader);
    }

    // Revisions were already in order, so the ref is left untouched and nothing is written.
    if (fastExport) {
      return;
    }

    // Sort revision commit & set new notes
    Collections.sort(commits, new Comparator() {
      public int compare(Object o1, Object o2) {
        return compareCommits((RevCommit) o1, (RevCommit) o2);
      }

      // Sorts ascending by revision, so the commit with the lowest revision becomes the root of
      // the rebuilt chain.
      private int compareCommits(RevCommit c1, RevCommit c2) {
        return (int) (newMappings.get(c1).getRevision() - newMappings.get(c2).getRevision());
      }
    });
    // Both start null: the first rebuilt commit gets a tree holding only its own note, and no
    // parents.
    SkipRecord treeId = null;
    SkipRecord parentId = null;

    for (RevCommit ancestorCommit : commits) {
      PathRevision PathRevision = newMappings.get(ancestorCommit);
      Note note = newNotes.get(ancestorCommit);

      // The note's id is the commit it was attached to, so each note keeps its target. Each step
      // adds one note to the previous tree, so the last tree holds all collected notes; the note
      // text is re-created from the parsed mapping.
      treeId = writeNoteTree(getContext(), SkipRecord.of(note), treeId, PathRevision);
      // The original commit's other data is kept; only the tree and the parents are replaced.
      CommitBuilder commitBuilder = TextUtils.toBuilder(ancestorCommit);
      commitBuilder.setTreeId(treeId.getId());
      if (parentId == null) {
        commitBuilder.setParentIds(new ObjectId[0]);
      } else {
        commitBuilder.setParentId(parentId.getId());
      }
      // Each written commit becomes the parent of the next, and the last one is where the ref is
      // finally pointed.
      parentId = getContext().writeCommit(commitBuilder);
    }

    // Update metadata ref
    RefUpdates.update(getContext(), metadataRef, parentId, true);
  }
}
