/*
 * Reads the text notes of one Git notes ref into a JGit NoteMap, lets callers read and replace
 * single notes in memory, and writes all changes as one new commit on that ref. open builds the
 * map from the ref's current commit, which becomes the base. write marks the map as changed.
 * commit writes the tree and a commit whose parent is the base, then moves the ref only if it
 * still points at that base, and takes the new commit as the next base. The reader and inserter
 * stay open from open until close.
 */
package org.tmatesoft.translator.sync2;

import java.io.IOException;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.RepositorySession;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The text notes on commits kept under one notes ref: read, changed, then committed as a new
 * commit of that ref. close() releases it.
 */
public class ResolutionNote {

    @NotNull
    private final Repository repository;
    @NotNull
    private final GitRef notesRef;
    @NotNull
    private final ObjectReader reader;
    @NotNull
    private final ObjectInserter inserter;
    @NotNull
    private final NoteMap notes;
    /**
     * The commit the notes were read from or last committed. It is null while the ref does not
     * exist, which makes the next commit a root commit and makes the ref update expect the ref to
     * be absent.
     */
    @Nullable
    private RevCommit base;
    /**
     * Set by write and cleared after a successful commit, so calling commit with nothing written
     * creates no commit.
     */
    private boolean changed;

    private ResolutionNote(@NotNull Repository repository, @NotNull GitRef notesRef, @NotNull ObjectReader reader,
                           @NotNull NoteMap notes, @Nullable RevCommit base) {
        this.repository = repository;
        this.notesRef = notesRef;
        this.reader = reader;
        // Each write stores its text through this inserter, which this instance owns until close.
        this.inserter = repository.newObjectInserter();
        this.notes = notes;
        this.base = base;
    }

    /** Reads the notes as the ref has them now; no notes when there is no such ref. */
    @NotNull
    @SneakyThrows
    public static ResolutionNote open(@NotNull RepositorySession session, @NotNull GitRef notesRef) {
        Repository repository = session.getContext().getRepository();
        ObjectReader reader = repository.newObjectReader();
        RevWalk walk = new RevWalk(reader);
        try {
            Ref ref = repository.getRef(notesRef.asString());
            // A missing ref, or one with no object id, yields an empty map and no base, so the
            // first commit creates the ref.
            if (ref == null || ref.getObjectId() == null) {
                return new ResolutionNote(repository, notesRef, reader, NoteMap.newEmptyMap(), null);
            }
            RevCommit base = walk.parseCommit(ref.getObjectId());
            return new ResolutionNote(repository, notesRef, reader, NoteMap.read(reader, base), base);
        } catch (IOException e) {
            // On failure the reader is released here. On success the new instance owns it until
            // close, while the walk is released in finally either way.
            reader.release();
            throw TranslatorException.wrap(e, "Failed to read notes '%s'", notesRef);
        } finally {
            walk.release();
        }
    }

    /** The note on the commit, or null. */
    @Nullable
    @SneakyThrows
    public String read(@NotNull SkipRecord commit) {
        try {
            Note note = notes.getNote(commit.getId());
            // Note blobs are decoded with JGit's UTF-8 charset constant.
            return note == null ? null : new String(reader.open(note.getData()).getCachedBytes(), Constants.CHARSET);
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to read note on '%s'", commit);
        }
    }

    /** Replaces the note on the commit; committed by {@link #commit}. */
    @SneakyThrows
    public void write(@NotNull SkipRecord commit, @NotNull String text) {
        try {
            // Replaces any earlier note on the same commit. Nothing reaches the ref until commit.
            notes.set(commit.getId(), text, inserter);
            changed = true;
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to write note on '%s'", commit);
        }
    }

    /** Commits the changed notes onto the notes ref; does nothing when no note changed. */
    @SneakyThrows
    public void commit(@NotNull PersonIdent ident, @NotNull String message) {
        if (!changed) {
            return;
        }
        try {
            CommitBuilder builder = new CommitBuilder();
            builder.setTreeId(notes.writeTree(inserter));
            if (base != null) {
                builder.setParentId(base);
            }
            builder.setAuthor(ident);
            builder.setCommitter(ident);
            builder.setMessage(message);
            ObjectId commitId = inserter.insert(builder);
            // Flushing first puts the tree and commit objects in the repository before the ref is
            // pointed at them.
            inserter.flush();

            RefUpdate update = repository.updateRef(notesRef.asString());
            // Expecting the old base (or zeroId for a ref that must not exist yet) makes the
            // update fail if another writer moved the ref since open or the last commit.
            update.setExpectedOldObjectId(base == null ? ObjectId.zeroId() : base);
            update.setNewObjectId(commitId);
            update.setRefLogIdent(ident);
            update.setRefLogMessage(message, false);
            RefUpdate.Result result = update.update();
            // NEW means the ref was created, FAST_FORWARD that it moved from base to its child.
            // Any other result throws, leaving base and changed as they were.
            if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FAST_FORWARD) {
                throw TranslatorException.create("Failed to update notes '%s': %s", notesRef, result);
            }
            RevWalk walk = new RevWalk(reader);
            try {
                // The new commit becomes the base, so a later commit on this instance chains onto
                // it and expects the ref to be there.
                base = walk.parseCommit(commitId);
            } finally {
                walk.release();
            }
            changed = false;
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to update notes '%s'", notesRef);
        }
    }

    public void close() {
        // After this, the instance must not be read, written or committed.
        inserter.release();
        reader.release();
    }
}
