/*
 * Collects one SVN revision's edits for one remote as in-memory Git indexes, one per touched root,
 * then turns them into commits and ref changes. Callers add roots with createRoot, drop paths with
 * delete, and stream files through openFile, appendText or resetText, setFileMode and closeFile.
 * getTree loads a root's index lazily from the commit its ref points at. commit first deletes the
 * refs of roots marked deleted, then writes a commit for each index whose tree changed, and then
 * clears all per-revision state, so edits are collected and committed one revision at a time.
 */
package com.gitsvn.engine.core.sync.editor;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RefUpdates;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.EditorCallback;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.PathRevision;
import com.bridge.core.lib.translation.RefHistory;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.TextUtils;
import com.bridge.core.lib.translation.TranslationContext;
import com.gitsvn.engine.core.sync.RevisionInfo;
import com.gitsvn.engine.core.sync.report.ReportMode;
import com.shared.lib.core.errors.CoreException;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.MetadataStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The editor state of one remote: keeps an in-memory index per changed root, loaded from the
 * commit its ref points at, and writes the commits and ref changes when the edit closes. With
 * translateTrueBranches a new directory matching a branch pattern becomes a root only when it
 * was copied from somewhere. The merge flags are kept for the chain; merges are not translated.
 */
public class DefaultEditorState implements EditorState {

    /**
     * Symbolic link text is decoded and re-encoded as UTF-8 when the "link " prefix is cut.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final RepositoryProvider provider;
    @NotNull
    private final EditorContext layout;
    private final boolean translateTrueBranches;
    /**
     * Only DEFAULT logs each commit that is written.
     */
    @NotNull
    private ReportMode reportMode = ReportMode.DEFAULT;
    /**
     * Indexes of the roots touched in the current revision, kept in first-touch order, which is
     * also the order commit writes them in; a root lands here as soon as any edit loads it, even
     * if nothing changes.
     */
    @NotNull
    private final Map<RootInfo, DirCache> trees = new LinkedHashMap<RootInfo, DirCache>();
    /**
     * Holds only roots created in this revision, mapped to the commit they were copied from, or
     * null for a root that starts a new history; commit uses the presence of the key to tell a
     * created root from an existing one.
     */
    @NotNull
    private final Map<RootInfo, SkipRecord> parents = new HashMap<RootInfo, SkipRecord>();
    /**
     * Roots whose refs commit deletes; while a root is here and has no index, getRoot hides it, so
     * edits below it are ignored.
     */
    @NotNull
    private final Set<RootInfo> deleted = new LinkedHashSet<RootInfo>();
    /**
     * File text assembled between openFile and closeFile, keyed by the path as the editor passes
     * it.
     */
    @NotNull
    private final Map<String, ByteArrayOutputStream> texts = new HashMap<String, ByteArrayOutputStream>();
    /**
     * Git mode of each open file; when no entry exists, closeFile writes a regular file.
     */
    @NotNull
    private final Map<String, FileMode> modes = new HashMap<String, FileMode>();

    public DefaultEditorState(@NotNull TranslationContext context, @NotNull RepositoryProvider provider, boolean modernMergeOptions,
                              boolean autoMergeBase, boolean mapAllBranches, boolean translateTrueBranches) {
        this.context = context;
        this.provider = provider;
        // The layout is read once here and used for every root lookup.
        this.layout = provider.getSpec().getLayout();
        this.translateTrueBranches = translateTrueBranches;
    }

    @NotNull
    public ReportMode getReportMode() {
        return reportMode;
    }

    public void setReportMode(@NotNull ReportMode reportMode) {
        this.reportMode = reportMode;
    }

    @Nullable
    public RootInfo getRoot(@NotNull String path) {
        // The layout finds the owning root, but a root marked deleted counts as absent unless it
        // also has an index in this revision.
        RootInfo root = layout.lookup(path);
        return root == null || deleted.contains(root) && !trees.containsKey(root) ? null : root;
    }

    public void createRoot(@NotNull RootInfo root, @Nullable String copyPath, long copyRevision) throws CoreException {
        // With translateTrueBranches, a root that is neither configured nor copied from anything
        // is only marked deleted; getRoot then hides it, so a plain new directory that matches a
        // branch pattern yields no ref.
        if (translateTrueBranches && copyPath == null && !layout.getRoots().contains(root)) {
            deleted.add(root);
            return;
        }
        // The empty index is put in place before copying, so getTree returns it instead of loading
        // the ref's old tip, and getRoot no longer hides the root.
        deleted.remove(root);
        trees.put(root, DirCache.newInCore());
        SkipRecord parent = null;
        if (copyPath != null) {
            String source = relative(copyPath);
            // The parent is the commit the source root's ref had at the copy revision; a source
            // outside the project or outside every root leaves the new root without a parent.
            RootInfo sourceRoot = source == null ? null : layout.getRoot(source);
            if (sourceRoot != null) {
                parent = new RefHistory(context, sourceRoot.getRef()).getCommitAt(copyRevision);
            }
            // copyTree reads copyPath from the session root after trimming slashes, so the source
            // tree is filled in even when no source root was found.
            copyTree(root.getPath(), copyPath, copyRevision);
        }
        // The key is stored even when the parent is null, because that is how commit recognises a
        // created root.
        parents.put(root, parent);
    }

    public void delete(@NotNull String path) throws CoreException {
        // When layout.getRoot resolves the path, the whole root is dropped: its index is discarded
        // and commit deletes its ref.
        RootInfo root = layout.getRoot(path);
        if (root != null) {
            trees.remove(root);
            deleted.add(root);
            return;
        }
        root = getRoot(path);
        if (root != null) {
            DirCacheEditor editor = getTree(root).editor();
            String inRoot = inRoot(root, path);
            // Both edits are added because the path may be a file or a directory; the one that
            // does not match removes nothing.
            editor.add(new DirCacheEditor.DeletePath(inRoot));
            editor.add(new DirCacheEditor.DeleteTree(inRoot));
            editor.finish();
            return;
        }
        // A path above the roots removes the root of every known SVN ref below it, and an empty
        // path stands for the whole project and removes all of them. For example, deleting
        // "branches" drops root "branches/b1" because that path starts with "branches/".
        for (GitRef ref : context.getSvnRefs()) {
            RootInfo below = layout.getRoot(ref);
            if (below != null && (path.length() == 0 || below.getPath().startsWith(path + "/"))) {
                trees.remove(below);
                deleted.add(below);
            }
        }
    }

    public void copyTree(@NotNull String path, @NotNull String copyPath, long copyRevision) throws CoreException {
        RootInfo root = getRoot(path);
        if (root == null) {
            return;
        }
        // The session is closed in finally even when reading from SVN fails.
        SVNRepository svn = openRepositoryRoot();
        try {
            DirCacheEditor editor = getTree(root).editor();
            addTree(svn, editor, trim(copyPath), inRoot(root, path), copyRevision);
            editor.finish();
        } catch (SVNException e) {
            throw CoreException.wrap(e);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            svn.closeSession();
        }
    }

    public void openFile(@NotNull String path, @Nullable String copyPath, long copyRevision) throws CoreException {
        // The buffer is registered before the root check, so later appends always find it; for a
        // path outside every root, closeFile then discards it.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        texts.put(path, text);
        RootInfo root = getRoot(path);
        if (root == null) {
            return;
        }
        try {
            // A copied file takes its text and mode from the copy source in SVN, not from the
            // index.
            if (copyPath != null) {
                SVNRepository svn = openRepositoryRoot();
                try {
                    SVNProperties properties = new SVNProperties();
                    svn.getFile(trim(copyPath), copyRevision, properties, text);
                    modes.put(path, modeOf(properties, text));
                } finally {
                    svn.closeSession();
                }
                return;
            }
            // Otherwise the text starts as the blob now in the index, so appends made without
            // resetText extend the existing content; a file with no index entry starts empty.
            DirCacheEntry entry = getTree(root).getEntry(inRoot(root, path));
            if (entry != null) {
                text.write(context.getRepository().open(entry.getObjectId()).getBytes());
                modes.put(path, entry.getFileMode());
            }
        } catch (SVNException e) {
            throw CoreException.wrap(e);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }

    public void resetText(@NotNull String path) {
        texts.put(path, new ByteArrayOutputStream());
    }

    public void appendText(@NotNull String path, @NotNull byte[] data) {
        if (!texts.containsKey(path)) {
            resetText(path);
        }
        texts.get(path).write(data, 0, data.length);
    }

    public void setFileMode(@NotNull String path, @NotNull FileMode mode, boolean set) {
        // Clearing reverts to a regular file only when the recorded mode is the one being cleared:
        // removing svn:executable from a symlink keeps SYMLINK, and clearing with nothing recorded
        // changes nothing.
        if (set) {
            modes.put(path, mode);
        } else if (modes.get(path) == mode) {
            modes.put(path, FileMode.REGULAR_FILE);
        }
    }

    public void closeFile(@NotNull String path) throws CoreException {
        // The buffer and mode are removed first, so they do not linger when the path is outside
        // every root.
        ByteArrayOutputStream text = texts.remove(path);
        FileMode mode = modes.remove(path);
        RootInfo root = getRoot(path);
        if (root == null || text == null) {
            return;
        }
        byte[] data = text.toByteArray();
        // SVN keeps a symbolic link as the text "link target" and Git keeps only "target", so the
        // prefix is cut when it is present.
        if (mode == FileMode.SYMLINK) {
            String link = new String(data, UTF8);
            data = (link.startsWith("link ") ? link.substring("link ".length()) : link).getBytes(UTF8);
        }
        DirCacheEditor editor = getTree(root).editor();
        editor.add(new BlobEdit(inRoot(root, path), mode == null ? FileMode.REGULAR_FILE : mode, insertBlob(data), data.length));
        editor.finish();
    }

    public int commit(@NotNull RevisionInfo revision, @Nullable EditorCallback callback, boolean forceEmpty) throws CoreException {
        int count = 0;
        // Refs are deleted before any commit is written, and a root whose ref does not resolve is
        // skipped, so deleting a root that was never committed does nothing.
        for (RootInfo root : deleted) {
            if (context.resolveRef(root.getRef()) == null) {
                continue;
            }
            // A callback, when one is given, takes over the ref changes; otherwise RefUpdates
            // applies them directly.
            if (callback != null) {
                callback.deleteRef(context, root.getRef());
            } else {
                RefUpdates.delete(context, root.getRef());
            }
        }
        for (Map.Entry<RootInfo, DirCache> item : trees.entrySet()) {
            RootInfo root = item.getKey();
            boolean created = parents.containsKey(root);
            // A created root's parent is its copy source, which may be null; any other root
            // continues from its ref's current tip.
            SkipRecord parent = created ? parents.get(root) : context.resolveRef(root.getRef());
            ObjectId tree = writeTree(item.getValue());
            // An existing root whose tree equals its parent's tree gets no commit unless
            // forceEmpty is set, which keeps roots that getTree only loaded from producing empty
            // commits.
            if (!created && !forceEmpty && parent != null && context.getCommit(parent).getTree().equals(tree)) {
                continue;
            }
            CommitBuilder builder = new CommitBuilder();
            builder.setTreeId(tree);
            if (parent != null) {
                builder.setParentId(parent.getId());
            }
            // Author and committer are both the SVN author, stamped with the revision's date.
            builder.setAuthor(revision.getAuthor());
            builder.setCommitter(revision.getAuthor());
            builder.setMessage(TextUtils.normalize(revision.getMessage()));
            SkipRecord commit = context.writeCommit(builder);
            if (callback != null) {
                callback.updateRef(context, root.getRef(), commit, true);
            } else {
                RefUpdates.update(context, root.getRef(), commit, true);
            }
            // The commit is mapped to the root's SVN URL and revision only when the metadata store
            // is a MetadataStorage.
            Object store = context.getMetadataStore();
            if (store instanceof MetadataStorage) {
                PathRevision mapping = new PathRevision(provider.getSpec().getUrl().resolve(root.getPath()), revision.getRevision(), root);
                ((MetadataStorage) store).recordMapping(commit, mapping, Direction.SVN_TO_GIT);
            }
            if (reportMode == ReportMode.DEFAULT) {
                AppLogger.getLogger().info("r%s => %s (%s)", revision.getRevision(), commit.name(), root.getRef());
            }
            count++;
        }
        // State is cleared only after every ref has been written; an exception leaves it in place
        // until clear() is called.
        clear();
        // The count covers written commits only, not deleted refs.
        return count;
    }

    public void clear() {
        trees.clear();
        parents.clear();
        deleted.clear();
        texts.clear();
        modes.clear();
    }

    /** The index of the root: loaded from the commit its ref points at on first use. */
    @NotNull
    private DirCache getTree(@NotNull RootInfo root) throws CoreException {
        DirCache tree = trees.get(root);
        if (tree != null) {
            return tree;
        }
        // A root whose ref does not resolve starts from an empty index.
        tree = DirCache.newInCore();
        SkipRecord tip = context.resolveRef(root.getRef());
        if (tip != null) {
            DirCacheBuilder builder = tree.builder();
            ObjectReader reader = context.getRepository().newObjectReader();
            try {
                // The tip's tree is read in under an empty prefix at stage 0, so index paths are
                // relative to the root.
                builder.addTree(new byte[0], DirCacheEntry.STAGE_0, reader, context.getCommit(tip).getTree());
            } catch (IOException e) {
                throw CoreException.wrap(e);
            } finally {
                reader.release();
            }
            builder.finish();
        }
        // Caching the index is what makes commit consider the root, even when nothing in it
        // changes.
        trees.put(root, tree);
        return tree;
    }

    /** Adds the files below an SVN directory (path relative to the repository root) under prefix. */
    private void addTree(@NotNull SVNRepository svn, @NotNull DirCacheEditor editor, @NotNull String dir, @NotNull String prefix,
                         long revision) throws SVNException, IOException, CoreException {
        // A copy source that is a file becomes a single entry at the prefix itself.
        if (svn.checkPath(dir, revision) == SVNNodeKind.FILE) {
            addFile(svn, editor, dir, prefix, revision);
            return;
        }
        for (Object child : svn.getDir(dir, revision, null, (Collection) null)) {
            SVNDirEntry entry = (SVNDirEntry) child;
            // Both paths grow by one name per level, and an empty dir or prefix gets no leading
            // slash: dir "" with name "a" gives "a".
            String path = dir.length() == 0 ? entry.getName() : dir + "/" + entry.getName();
            String gitPath = prefix.length() == 0 ? entry.getName() : prefix + "/" + entry.getName();
            if (entry.getKind() == SVNNodeKind.DIR) {
                addTree(svn, editor, path, gitPath, revision);
            } else {
                addFile(svn, editor, path, gitPath, revision);
            }
        }
    }

    private void addFile(@NotNull SVNRepository svn, @NotNull DirCacheEditor editor, @NotNull String path, @NotNull String gitPath,
                         long revision) throws SVNException, CoreException {
        SVNProperties properties = new SVNProperties();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        svn.getFile(path, revision, properties, text);
        FileMode mode = modeOf(properties, text);
        byte[] data = text.toByteArray();
        if (mode == FileMode.SYMLINK) {
            // modeOf returns SYMLINK only when this same decoded text starts with "link ", so the
            // cut always stays in bounds.
            data = new String(data, UTF8).substring("link ".length()).getBytes(UTF8);
        }
        editor.add(new BlobEdit(gitPath, mode, insertBlob(data), data.length));
    }

    /** Executable from svn:executable, a symbolic link from svn:special with "link " text. */
    @NotNull
    private static FileMode modeOf(@NotNull SVNProperties properties, @NotNull ByteArrayOutputStream text) {
        // svn:special without "link " text leaves the file regular or executable.
        if (properties.containsName("svn:special") && new String(text.toByteArray(), UTF8).startsWith("link ")) {
            return FileMode.SYMLINK;
        }
        return properties.containsName("svn:executable") ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
    }

    @NotNull
    private ObjectId insertBlob(@NotNull byte[] data) throws CoreException {
        ObjectInserter inserter = context.getRepository().newObjectInserter();
        try {
            ObjectId id = inserter.insert(Constants.OBJ_BLOB, data);
            // Flushing makes the blob readable from the repository before the index or a commit
            // refers to it.
            inserter.flush();
            return id;
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            inserter.release();
        }
    }

    @NotNull
    private ObjectId writeTree(@NotNull DirCache tree) throws CoreException {
        ObjectInserter inserter = context.getRepository().newObjectInserter();
        try {
            // DirCache.writeTree writes the nested tree objects through the inserter and returns
            // the id of the top tree.
            ObjectId id = tree.writeTree(inserter);
            inserter.flush();
            return id;
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            inserter.release();
        }
    }

    @NotNull
    private SVNRepository openRepositoryRoot() throws CoreException {
        try {
            return provider.openSession(provider.getRepoLocation(), false);
        } catch (SVNException e) {
            throw CoreException.wrap(e);
        }
    }

    /** A repository-absolute path made relative to the project, or null when outside it. */
    @Nullable
    private String relative(@NotNull String absolutePath) throws CoreException {
        String project = trim(provider.getBasePath());
        String path = trim(absolutePath);
        // With base path "/proj", "/proj/trunk" gives "trunk" and "/proj" gives "", while
        // "/projX/a" gives null because of the "/" check. An empty base path returns the trimmed
        // path unchanged.
        if (project.length() == 0 || path.equals(project)) {
            return project.length() == 0 ? path : "";
        }
        return path.startsWith(project + "/") ? path.substring(project.length() + 1) : null;
    }

    @NotNull
    private static String inRoot(@NotNull RootInfo root, @NotNull String path) {
        String p = trim(path);
        // Root "branches/b1" with path "/branches/b1/src/A.java" gives "src/A.java"; a path no
        // longer than the root gives "", and a root with an empty path returns the trimmed path.
        return root.getPath().length() == 0 ? p : p.length() <= root.getPath().length() ? "" : p.substring(root.getPath().length() + 1);
    }

    @NotNull
    private static String trim(@NotNull String path) {
        // "//a/b/" becomes "a/b", and "/" becomes "".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** Puts a blob at a path of the index. */
    private static final class BlobEdit extends DirCacheEditor.PathEdit {
        @NotNull
        private final FileMode mode;
        @NotNull
        private final ObjectId blob;
        private final int length;

        BlobEdit(@NotNull String path, @NotNull FileMode mode, @NotNull ObjectId blob, int length) {
            super(path);
            this.mode = mode;
            this.blob = blob;
            this.length = length;
        }

        /**
         * DirCacheEditor calls this for the edit's path and creates the entry when the index lacks
         * it; length is the blob's size in bytes.
         */
        @Override
        public void apply(DirCacheEntry entry) {
            entry.setFileMode(mode);
            entry.setObjectId(blob);
            entry.setLength(length);
        }
    }
}
