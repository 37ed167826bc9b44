/*
 * Reports commits whose ids are spelled by hex-named blob paths found in the new tree but not in
 * the old one. With no old tree, every note of the new tree is reported. Otherwise a TreeWalk
 * visits both trees side by side, descending only into changed hex-named subtrees, and keeps new
 * blob paths in a TreeSet. An old-tree entry with the same object path, ignoring extra slashes,
 * removes them from that set. Paths still pending when an old-tree entry sorts after them, or at
 * the end, are turned back into object ids, parsed through the shared RevWalk and passed to the
 * CommitHandler.
 */
package org.tmatesoft.translator.sync2;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;

class TreeDiffWalker {
    @Nullable
    private final RevTree oldTree;
    @NotNull
    private final RevTree newTree;
    private final RevWalk revWalk;
    private final CommitHandler handler;

    /**
     * New-side blob paths not yet matched or reported, ordered by TREE_ORDER; the comparator also
     * gives the arrays content equality, so each path is held once.
     */
    private final Set<byte[]> pendingPaths;
    /**
     * Gives access to the repository for the TreeWalk.
     */
    final CommitRangeWalker outer;

    TreeDiffWalker(CommitRangeWalker outer,
                   @Nullable RevTree oldTree, @NotNull RevTree newTree, RevWalk revWalk, CommitHandler handler) {
        this.outer = outer;
        this.oldTree = oldTree;
        this.newTree = newTree;
        this.revWalk = revWalk;
        this.handler = handler;

        this.pendingPaths = new TreeSet<byte[]>(CommitRangeWalker.TREE_ORDER);
    }

    /**
     * Trees with the same id hold the same content, so nothing is reported for them; copy()
     * compares the plain ids.
     */
    public void run() throws IOException {
        if (oldTree == null) {
            readNotes();
        } else if (!newTree.copy().equals(oldTree.copy())) {
            walkDiff();
        }
    }

    private void readNotes() throws IOException {
        // Each note's copy() is the id of the object it annotates, so every annotated object in
        // the new tree is handed to handleCommit.
        NoteMap notes = NoteMap.read(revWalk.getObjectReader(), newTree);
        for (Note note : notes) {
            handleCommit(note.copy());
        }
    }

    private void walkDiff() throws IOException {
        TreeWalk walker = new TreeWalk(outer.repository.getRepository());
        // Non-recursive so the loop decides where to descend: only into subtrees whose ids differ
        // and whose path is hex.
        walker.setRecursive(false);
        walker.setFilter(TreeFilter.ALL);

        // Index 0 is the old tree and index 1 the new one throughout.
        walker.reset(new AnyObjectId[] { oldTree, newTree });
        while (walker.next()) {
            // Unchanged or non-hex entries add nothing but may still settle pending paths that
            // sort before them.
            if (walker.getObjectId(0).equals(walker.getObjectId(1)) || !isHexPath(walker.getRawPath())) {
                processEntry(walker);
                continue;
            }

            FileMode modeB = walker.getFileMode(1);
            // A subtree on the new side first settles pending paths, then is entered so its blobs
            // are visited next.
            if (modeB == FileMode.TREE) {
                processEntry(walker);
                walker.enterSubtree();
            } else if (modeB.getObjectType() == Constants.OBJ_BLOB) {
                // Added before processEntry, so a blob that also exists in the old tree at the
                // same path matches itself and is dropped at once; a blob missing from the old
                // tree stays pending.
                pendingPaths.add(walker.getRawPath());
                processEntry(walker);
            } else {
                processEntry(walker);
            }
        }
        flushPending();
    }

    /**
     * Settles pending paths against the current entry, which must exist in the old tree. Pending
     * paths are visited in TREE_ORDER and the loop stops at the first that sorts after the entry,
     * so only those before or equal to it are handled.
     */
    private void processEntry(TreeWalk walker) {
        if (pendingPaths.isEmpty()) {
            // Nothing to do - no pending paths.
            return;
        }

        FileMode modeA = walker.getFileMode(0);
        if (modeA == FileMode.MISSING) {
            // Objects appear only at the new tree are irrelevant.
            return;
        }
        byte[] path = walker.getRawPath();
        for (Iterator<byte[]> iterator = pendingPaths.iterator(); iterator.hasNext(); ) {
            byte[] obj = iterator.next();
            // Collapsing the slashes below the common parent lets paths with different fan-out
            // meet. Pending "ab/cd/ef" against old "ab/cdef" shares the parent "ab/" and merges to
            // "ab/cdef". That compares equal, so the object already existed and is dropped.
            byte[] commonParentPath = commonParentPath(obj, path);
            byte[] rootNormalizedObjPath = mergePath(commonParentPath, obj);
            int cmpParents = CommitRangeWalker.compareEntries(
                rootNormalizedObjPath, FileMode.REGULAR_FILE.getBits(), path, modeA.getBits()
            );
            if (cmpParents < 0) {
                // Pending path sorts before the current entry: report it.
                handleCommit(toObjectId(obj));
                iterator.remove();
            } else if (cmpParents == 0) {
                // Pending path matches the current entry: drop it.
                iterator.remove();
            } else {
                // Remaining pending paths sort after the current entry.
                break;
            }
        }
    }

    /**
     * Returns the longest shared prefix that ends in '/', slash included; the scan stops at the
     * first differing byte. A '/' at index 0 is not recorded, and paths with no shared directory
     * give EMPTY, e.g. "ab/cd" and "abcd" differ at index 2 before any slash.
     */
    private byte[] commonParentPath(byte[] objPathA, byte[] objPathB) {
        int lastPos = 0;
        for (int i = 0; i < Math.min(objPathA.length, objPathB.length); i++) {
            if (objPathA[i] != objPathB[i]) {
                break;
            }
            if (objPathA[i] == '/') {
                lastPos = i;
            }
        }
        if (lastPos == 0) {
            return CommitRangeWalker.EMPTY;
        }
        byte[] parent = new byte[lastPos + 1];
        System.arraycopy(objPathA, 0, parent, 0, parent.length);
        return parent;
    }

    /**
     * Keeps parent as is and removes every '/' from the rest of full. full must start with parent,
     * since parent's bytes are copied in place of full's. With no slash after the parent, full
     * itself is returned.
     */
    private byte[] mergePath(byte[] parent, byte[] full) {
        int slashes = 0;
        for (int i = parent.length; i < full.length; i++) {
            if (full[i] == '/') {
                slashes++;
            }
        }
        if (slashes == 0) {
            return full;
        }
        byte[] merged = new byte[full.length - slashes];
        System.arraycopy(parent, 0, merged, 0, parent.length);

        int start = parent.length;
        for (int j = parent.length; j < full.length; j++) {
            if (full[j] != '/') {
                merged[start++] = full[j];
            }
        }
        return merged;
    }

    /**
     * Whatever is still pending after the walk had no old-tree counterpart and is reported.
     */
    private void flushPending() {
        for (byte[] obj : pendingPaths) {
            handleCommit(toObjectId(obj));
        }
    }

    /**
     * True when every byte other than '/' is a hex digit, relying on parseHexInt4 throwing
     * ArrayIndexOutOfBoundsException for any other byte; an empty path counts as hex.
     */
    private boolean isHexPath(byte[] path) {
        for (byte a : path) {
            if (a == '/') {
                continue;
            }
            try {
                RawParseUtils.parseHexInt4((byte)(a & 0xff));
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private ObjectId toObjectId(byte[] path) {
        int slashes = 0;
        for (byte c : path) {
            if (c == '/') {
                slashes++;
            }
        }
        byte[] hexName;
        if (slashes == 0) {
            hexName = path;
        } else {
            hexName = new byte[path.length - slashes];
            int i = 0;
            for (byte c : path) {
                if (c != '/') {
                    hexName[i++] = c;
                }
            }
        }
        try {
            return ObjectId.fromString(hexName, 0);
        } catch (InvalidObjectIdException e) {
            // Path does not form a valid object id.
            return null;
        }
    }

    /**
     * Any failure to parse or handle, such as an id that names no commit, is logged and the id
     * skipped so one bad entry does not stop the walk. The walk is reset after each id so the next
     * parse starts from cleared state.
     */
    private void handleCommit(@Nullable ObjectId objectId) {
        if (objectId == null) {
            return;
        }
        try {
            RevCommit commit = revWalk.parseCommit(objectId);
            handler.handleCommit(commit);
        } catch (Throwable t) {
            AppLogger.getLogger().info(t, "License check: skip commit %s", objectId.name());
        }
        revWalk.reset();
    }
}
