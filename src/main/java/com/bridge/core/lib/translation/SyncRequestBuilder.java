package com.bridge.core.lib.translation;

import com.a.a.a.b.eol.EolTranslatingStream;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RefUpdates;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.shared.lib.core.errors.CoreException;
import com.tools.vcs.bridge.core.text.LineEnding;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.graph.ChangeKind;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.MetadataStorage;
import org.tmatesoft.translator.sync2.SvnRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A fetch: translates the SVN revisions of one remote not translated yet into Git commits. Each
 * revision that changes a root of the layout gives one commit on that root's ref; a root made by
 * copying another root starts from the commit of its source; a deleted root deletes its ref. The
 * commit of each revision is recorded in the revision map when the context has a MetadataStorage.
 * With the remote's flags, a directory's svn:ignore becomes its .gitignore (one anchored line a
 * pattern) and its files' svn:eol-style and binary svn:mime-type become their lines of its
 * .gitattributes.
 */
public class SyncRequestBuilder {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String GITIGNORE = ".gitignore";
    private static final String GITATTRIBUTES = ".gitattributes";

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final SectionName section;
    @NotNull
    private SearchOrder searchOrder = SearchOrder.DEFAULT;
    @NotNull
    private CancellationHandler canceller = CancellationHandler.NONE;
    @Nullable
    private CommitListener listener;
    @Nullable
    private EditorCallback editorCallback;
    private long minimalRevision;
    private long startRevision = -1;
    private long limit;
    @NotNull
    private LimitPolicy limitPolicy = LimitPolicy.NONE;
    private boolean forceFetch;
    @Nullable
    private RootInfo startRoot;
    @Nullable
    private GitRef startRef;
    @Nullable
    private RevisionCommitMap skipRecords;
    @Nullable
    private PathFilter pathFilter;
    private boolean fetchAll;
    private boolean translateRefs = true;
    private boolean deleteOrphans;
    private boolean fastForward;
    @Nullable
    private SvnRequest request;
    @NotNull
    private SyncFlags flags = new SyncFlags(false, false, false, false, false);

    SyncRequestBuilder(@NotNull TranslationContext context, @NotNull SectionName section) {
        this.context = context;
        this.section = section;
    }

    public void setSearchOrder(@Nullable SearchOrder searchOrder) {
        this.searchOrder = searchOrder == null ? SearchOrder.DEFAULT : searchOrder;
    }

    public void setCanceller(@Nullable CancellationHandler canceller) {
        this.canceller = canceller == null ? CancellationHandler.NONE : canceller;
    }

    /** Makes the ref changes instead of the request; null makes them directly. */
    public void setEditorCallback(@Nullable EditorCallback editorCallback) {
        this.editorCallback = editorCallback;
    }

    /** Told of each commit written. */
    public void setProgressListener(@Nullable CommitListener listener) {
        this.listener = listener;
    }

    /** Revisions below this one are not translated. */
    public void setMinimalRevision(long minimalRevision) {
        this.minimalRevision = minimalRevision;
    }

    /** The first revision to translate; -1 continues after the last one fetched. */
    public void setStartRevision(long startRevision) {
        this.startRevision = startRevision;
    }

    /** Translates again from the minimal revision instead of after the last fetched one. */
    public void setForceFetch(boolean forceFetch) {
        this.forceFetch = forceFetch;
    }

    /** Translates only this root; null translates every root of the layout. */
    public void setStartRoot(@Nullable RootInfo startRoot) {
        this.startRoot = startRoot;
    }

    /** Translates only the root bound to this ref; null translates every root of the layout. */
    public void setStartRef(@Nullable GitRef startRef) {
        this.startRef = startRef;
    }

    /** At most this many revisions are translated by one run; 0 or less means no limit. */
    public void setLimit(long limit) {
        this.limit = limit;
    }

    /** Commits already made for a root at a revision: reused instead of written again. */
    public void setSkipRecords(@Nullable RevisionCommitMap skipRecords) {
        this.skipRecords = skipRecords;
    }

    /** Asked whether to leave out each root a revision creates; null leaves out none. */
    public void setPathFilter(@Nullable PathFilter pathFilter) {
        this.pathFilter = pathFilter;
    }

    /**
     * The sync's attempts count (MirrorSync's attempts, 1 without them); it doesn't cap the revisions
     * of a run, which only setLimit does.
     */
    public void setLimitPolicy(@NotNull LimitPolicy policy) {
        this.limitPolicy = policy;
    }

    /** Translates up to the head revision whatever the limit. */
    public void setFetchAll(boolean fetchAll) {
        this.fetchAll = fetchAll;
    }

    /** False writes the commits and the revision map but leaves the roots' refs as they are. */
    public void setTranslateRefs(boolean translateRefs) {
        this.translateRefs = translateRefs;
    }

    /** Deletes, after the run, the refs of roots that no longer exist at the head revision. */
    public void setDeleteOrphans(boolean deleteOrphans) {
        this.deleteOrphans = deleteOrphans;
    }

    /** Moves the ref of a changed root only forward; a root made anew still replaces its ref. */
    public void setFastForward(boolean fastForward) {
        this.fastForward = fastForward;
    }

    /** The branch mapping to fetch by; without one the remote's stored layout is used. */
    public void setRequest(@Nullable SvnRequest request) {
        this.request = request;
    }

    @NotNull
    private EditorContext getLayout(@NotNull TranslationSpec spec) {
        return request == null ? spec.getLayout() : request.getLayout().getLayout();
    }

    /**
     * Translates the revisions after the last fetched one up to the head revision and returns
     * the last revision translated (the last fetched one when there was nothing new).
     */
    public long run() throws CoreException {
        TranslationSpec spec = context.getSpecStore().getSpec(section);
        RepositoryProvider provider = context.getProvider(spec);
        RepositoryOptions options = context.getOptions();
        flags = options.getSyncFlags();
        SVNRepository svn = provider.openSession();
        try {
            long fetched = options.getFetchedRevision(section);
            long from = Math.max(startRevision >= 0 ? startRevision : forceFetch ? 0 : fetched + 1, Math.max(minimalRevision, 1));
            long head = svn.getLatestRevision();
            long latest = head;
            if (limit > 0 && !fetchAll) {
                head = Math.min(head, from + limit - 1);
            }
            if (from > head) {
                deleteOrphans(svn, spec, latest);
                return fetched;
            }
            String projectPath = provider.getProjectPath();
            if (fetched < 0 && from > 1) {
                importRootsAt(svn, provider, spec, from - 1);
            }
            Collection entries = svn.log(new String[]{""}, null, from, head, true, false);
            canceller.progressRange(from, head);
            for (Object item : entries) {
                canceller.checkCancelled();
                SVNLogEntry entry = (SVNLogEntry) item;
                translateRevision(svn, provider, spec, projectPath, entry);
                options.setFetchedRevision(section, entry.getRevision());
                canceller.progress(entry.getRevision(), projectPath, entry.getRevision() == head, ChangeKind.DEFAULT, head);
            }
            provider.setLatestFetchedRevision(head);
            deleteOrphans(svn, spec, latest);
            return head;
        } catch (SVNException e) {
            throw new SvnRemoteException(e.getMessage(), e);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            svn.closeSession();
        }
    }

    private void translateRevision(@NotNull SVNRepository svn, @NotNull RepositoryProvider provider, @NotNull TranslationSpec spec,
                                   @NotNull String projectPath, @NotNull SVNLogEntry entry) throws SVNException, IOException, CoreException {
        long revision = entry.getRevision();
        EditorContext layout = getLayout(spec);
        Map<RootInfo, List<SVNLogEntryPath>> changed = new LinkedHashMap<RootInfo, List<SVNLogEntryPath>>();
        Map<RootInfo, SVNLogEntryPath> created = new LinkedHashMap<RootInfo, SVNLogEntryPath>();
        List<RootInfo> deleted = new ArrayList<RootInfo>();

        Map<String, SVNLogEntryPath> paths = new TreeMap<String, SVNLogEntryPath>();
        for (SVNLogEntryPath change : entry.getChangedPaths().values()) {
            String path = relative(projectPath, change.getPath());
            if (path != null) {
                paths.put(path, change);
            }
        }
        for (Map.Entry<String, SVNLogEntryPath> item : paths.entrySet()) {
            String path = item.getKey();
            SVNLogEntryPath change = item.getValue();
            RootInfo root = layout.lookup(path);
            if (root != null && !isTranslated(layout, root)) {
                continue;
            }
            if (root == null) {
                if (change.getType() == 'D' || change.getType() == 'R') {
                    // a parent of roots went away: so did every root below it
                    for (GitRef ref : context.getSvnRefs()) {
                        RootInfo below = layout.getRoot(ref);
                        if (below != null && (path.length() == 0 || below.getPath().startsWith(path + "/")) && isTranslated(layout, below)) {
                            deleted.add(below);
                        }
                    }
                }
                continue;
            }
            if (root.getPath().equals(path)) {
                if (change.getType() == 'D') {
                    deleted.add(root);
                    created.remove(root);
                    changed.remove(root);
                    continue;
                } else if (change.getType() == 'A' || change.getType() == 'R') {
                    deleted.remove(root);
                    created.put(root, change);
                    changed.remove(root);
                    continue;
                }
            }
            if (!created.containsKey(root)) {
                if (!changed.containsKey(root)) {
                    changed.put(root, new ArrayList<SVNLogEntryPath>());
                }
                changed.get(root).add(change);
            }
        }

        for (RootInfo root : deleted) {
            if (translateRefs && context.resolveRef(root.getRef()) != null) {
                if (editorCallback != null) {
                    editorCallback.deleteRef(context, root.getRef());
                } else {
                    RefUpdates.delete(context, root.getRef());
                }
            }
        }
        for (Map.Entry<RootInfo, SVNLogEntryPath> item : created.entrySet()) {
            RootInfo root = item.getKey();
            SVNLogEntryPath change = item.getValue();
            if (pathFilter != null && pathFilter.isSkipped(context, provider, root, change, new ArrayList<SVNLogEntryPath>(paths.values()),
                    change.getCopyPath() == null, isNested(layout, root))) {
                continue;
            }
            SkipRecord parent = null;
            if (change.getCopyPath() != null) {
                String copyPath = relative(projectPath, change.getCopyPath());
                RootInfo source = copyPath == null ? null : layout.getRoot(copyPath);
                if (source != null) {
                    parent = new RefHistory(context, source.getRef()).getCommitAt(change.getCopyRevision());
                }
            }
            DirCache index = DirCache.newInCore();
            DirCacheBuilder builder = index.builder();
            addTree(svn, builder, root.getPath(), "", revision);
            builder.finish();
            commit(provider, root, parent, index, entry, true);
        }
        for (Map.Entry<RootInfo, List<SVNLogEntryPath>> item : changed.entrySet()) {
            RootInfo root = item.getKey();
            SkipRecord parent = context.resolveRef(root.getRef());
            if (parent == null) {
                // the root's earlier revisions were not translated (minimal revision): take all of it
                DirCache index = DirCache.newInCore();
                DirCacheBuilder builder = index.builder();
                addTree(svn, builder, root.getPath(), "", revision);
                builder.finish();
                commit(provider, root, null, index, entry, true);
                continue;
            }
            DirCache index = readTree(parent);
            for (SVNLogEntryPath change : item.getValue()) {
                String path = relative(projectPath, change.getPath());
                String inRoot = path.equals(root.getPath()) ? "" : root.getPath().length() == 0 ? path : path.substring(root.getPath().length() + 1);
                SVNNodeKind kind = change.getKind();
                if (change.getType() != 'D' && (kind == null || kind == SVNNodeKind.UNKNOWN)) {
                    kind = svn.checkPath(path, revision);
                }
                if (change.getType() == 'M' && kind == SVNNodeKind.DIR) {
                    index = translateIgnores(svn, index, path, inRoot, revision);
                    continue;
                }
                index = remove(index, inRoot);
                SVNProperties properties = null;
                if (change.getType() != 'D') {
                    DirCache next = DirCache.newInCore();
                    DirCacheBuilder builder = next.builder();
                    for (int i = 0; i < index.getEntryCount(); i++) {
                        builder.add(index.getEntry(i));
                    }
                    if (kind == SVNNodeKind.DIR) {
                        addTree(svn, builder, path, inRoot + "/", revision);
                    } else {
                        properties = addFile(svn, builder, path, inRoot, revision);
                    }
                    builder.finish();
                    index = next;
                }
                if (kind != SVNNodeKind.DIR && (change.getType() != 'M' || eolChanged(svn, path, revision, properties))) {
                    index = translateEol(index, inRoot, properties);
                }
                if (kind != SVNNodeKind.DIR && flags.isTranslateEol() && GITATTRIBUTES.equals(inRoot.substring(inRoot.lastIndexOf('/') + 1))) {
                    index = translateAttributes(svn, index, path, inRoot, revision);
                }
            }
            commit(provider, root, parent, index, entry, false);
        }
    }

    /**
     * Before the first translated revision: every root existing at the given revision gets one
     * commit of its whole tree, with the author, date and message of the root's last change.
     */
    private void importRootsAt(@NotNull SVNRepository svn, @NotNull RepositoryProvider provider, @NotNull TranslationSpec spec,
                               long revision) throws SVNException, IOException, CoreException {
        EditorContext layout = getLayout(spec);
        List<RootInfo> existing = new ArrayList<RootInfo>();
        for (RootInfo root : layout.getRoots()) {
            String path = root.getPath();
            int star = path.indexOf('*');
            if (star < 0) {
                if (svn.checkPath(path, revision) == SVNNodeKind.DIR) {
                    existing.add(root);
                }
                continue;
            }
            String parent = star == 0 ? "" : path.substring(0, star - 1);
            if (svn.checkPath(parent, revision) != SVNNodeKind.DIR) {
                continue;
            }
            for (Object child : svn.getDir(parent, revision, null, (Collection) null)) {
                SVNDirEntry dirEntry = (SVNDirEntry) child;
                RootInfo concrete = root.forPath(parent.length() == 0 ? dirEntry.getName() : parent + "/" + dirEntry.getName());
                if (dirEntry.getKind() == SVNNodeKind.DIR && concrete != null && !layout.isExcluded(concrete.getPath())) {
                    existing.add(concrete);
                }
            }
        }
        for (RootInfo root : existing) {
            if (!isTranslated(layout, root) || context.resolveRef(root.getRef()) != null) {
                continue;
            }
            long changed = svn.info(root.getPath(), revision).getRevision();
            Collection entries = svn.log(new String[]{root.getPath()}, null, changed, changed, false, false);
            if (entries.isEmpty()) {
                continue;
            }
            DirCache index = DirCache.newInCore();
            DirCacheBuilder builder = index.builder();
            addTree(svn, builder, root.getPath(), "", revision);
            builder.finish();
            commit(provider, root, null, index, (SVNLogEntry) entries.iterator().next(), true);
        }
    }

    /** True unless the request is limited to another root. */
    private boolean isTranslated(@NotNull EditorContext layout, @NotNull RootInfo root) {
        if (startRoot != null && !startRoot.equals(root) && startRoot.forPath(root.getPath()) == null) {
            return false;
        }
        return startRef == null || root.equals(layout.getRoot(startRef));
    }

    /** Writes the commit of a root for the revision, unless nothing changed in its tree. */
    private void commit(@NotNull RepositoryProvider provider, @NotNull RootInfo root, @Nullable SkipRecord parent,
                        @NotNull DirCache index, @NotNull SVNLogEntry entry, boolean always) throws IOException, CoreException {
        ObjectInserter inserter = context.getRepository().newObjectInserter();
        ObjectId tree;
        try {
            tree = index.writeTree(inserter);
            inserter.flush();
        } finally {
            inserter.release();
        }
        if (parent != null && !always && context.getCommit(parent).getTree().equals(tree)) {
            return;
        }
        SkipRecord known = skipRecords == null ? null : skipRecords.getCommit(root, entry.getRevision());
        if (known != null) {
            updateRef(root, known, always);
            return;
        }
        Date date = entry.getDate() == null ? new Date(0) : entry.getDate();
        PersonIdent author = searchOrder.getPersonIdent(entry.getAuthor(), root.getPath(), date);
        CommitBuilder builder = new CommitBuilder();
        builder.setTreeId(tree);
        if (parent != null) {
            builder.setParentId(parent.getId());
        }
        builder.setAuthor(author);
        builder.setCommitter(author);
        builder.setMessage(TextUtils.normalize(entry.getMessage()));
        SkipRecord commit = context.writeCommit(builder);
        updateRef(root, commit, always);
        if (skipRecords != null) {
            skipRecords.putCommit(commit, root, entry.getRevision());
        }
        Object store = context.getMetadataStore();
        if (store instanceof MetadataStorage) {
            PathRevision mapping = new PathRevision(provider.getSpec().getUrl().resolve(root.getPath()), entry.getRevision(), root);
            ((MetadataStorage) store).recordMapping(commit, mapping, Direction.SVN_TO_GIT);
        }
        if (listener != null) {
            listener.onCommit(commit, root, entry.getRevision());
        }
    }

    /** Points the root's ref at the commit: forced unless fast-forward only and the root was not made anew. */
    private void updateRef(@NotNull RootInfo root, @NotNull SkipRecord commit, boolean created) throws CoreException {
        if (!translateRefs) {
            return;
        }
        boolean force = created || !fastForward;
        if (editorCallback != null) {
            editorCallback.updateRef(context, root.getRef(), commit, force);
        } else {
            RefUpdates.update(context, root.getRef(), commit, force);
        }
    }

    /** True when the root lies below the path of another root of the layout. */
    private boolean isNested(@NotNull EditorContext layout, @NotNull RootInfo root) {
        String path = root.getPath();
        for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
            if (layout.getRoot(path.substring(0, slash)) != null) {
                return true;
            }
        }
        return false;
    }

    /** With deleteOrphans, deletes the refs of roots whose directory is gone at the revision. */
    private void deleteOrphans(@NotNull SVNRepository svn, @NotNull TranslationSpec spec, long revision) throws SVNException, CoreException {
        if (!deleteOrphans || !translateRefs) {
            return;
        }
        for (GitRef ref : context.getSvnRefs()) {
            RootInfo root = getLayout(spec).getRoot(ref);
            if (root != null && svn.checkPath(root.getPath(), revision) != SVNNodeKind.DIR) {
                if (editorCallback != null) {
                    editorCallback.deleteRef(context, ref);
                } else {
                    RefUpdates.delete(context, ref);
                }
            }
        }
    }

    /**
     * Adds every file below the SVN directory, at paths starting with the prefix, and the
     * .gitignore and .gitattributes its properties give (in place of its own files of that name).
     */
    private void addTree(@NotNull SVNRepository svn, @NotNull DirCacheBuilder builder, @NotNull String dir,
                         @NotNull String prefix, long revision) throws SVNException, IOException, CoreException {
        SVNProperties dirProperties = new SVNProperties();
        Collection children = svn.getDir(dir, revision, dirProperties, (Collection) null);
        List<SVNDirEntry> sorted = new ArrayList<SVNDirEntry>();
        for (Object child : children) {
            sorted.add((SVNDirEntry) child);
        }
        String ignores = flags.isTranslateIgnores() ? toGitIgnore(dirProperties.getStringValue("svn:ignore")) : null;
        Map<String, String> attributes = new TreeMap<String, String>();
        String ownAttributes = null;
        for (SVNDirEntry child : sorted) {
            String path = dir.length() == 0 ? child.getName() : dir + "/" + child.getName();
            if (child.getKind() == SVNNodeKind.DIR) {
                addTree(svn, builder, path, prefix + child.getName() + "/", revision);
            } else if (flags.isTranslateEol() && GITATTRIBUTES.equals(child.getName())) {
                ownAttributes = path;
            } else if (ignores == null || !GITIGNORE.equals(child.getName())) {
                SVNProperties properties = addFile(svn, builder, path, prefix + child.getName(), revision);
                String line = toGitAttributes(properties);
                if (flags.isTranslateEol() && line != null) {
                    attributes.put(child.getName(), line);
                }
            }
        }
        if (ignores != null) {
            addBlob(builder, prefix + GITIGNORE, FileMode.REGULAR_FILE, ignores.getBytes(UTF8));
        }
        if (ownAttributes != null && attributes.isEmpty()) {
            addFile(svn, builder, ownAttributes, prefix + GITATTRIBUTES, revision);
        } else if (!attributes.isEmpty()) {
            String text = null;
            if (ownAttributes != null) {
                ByteArrayOutputStream contents = new ByteArrayOutputStream();
                svn.getFile(ownAttributes, revision, null, contents);
                text = new String(contents.toByteArray(), UTF8);
            }
            addBlob(builder, prefix + GITATTRIBUTES, FileMode.REGULAR_FILE, setAttributes(text, attributes).getBytes(UTF8));
        }
    }

    /** Puts the .gitignore of a directory whose svn:ignore the revision changed; none when the property is gone. */
    @NotNull
    private DirCache translateIgnores(@NotNull SVNRepository svn, @NotNull DirCache index, @NotNull String path, @NotNull String inRoot,
                                      long revision) throws SVNException, IOException, CoreException {
        if (!flags.isTranslateIgnores()) {
            return index;
        }
        SVNProperties now = new SVNProperties();
        SVNProperties before = new SVNProperties();
        svn.getDir(path, revision, now, (Collection) null);
        try {
            svn.getDir(path, revision - 1, before, (Collection) null);
        } catch (SVNException e) {
            // the directory came with a directory copied in this revision: it had no svn:ignore
        }
        String ignores = toGitIgnore(now.getStringValue("svn:ignore"));
        if (Objects.equals(ignores, toGitIgnore(before.getStringValue("svn:ignore")))) {
            return index;
        }
        return put(index, inRoot.length() == 0 ? GITIGNORE : inRoot + "/" + GITIGNORE, ignores);
    }

    /** Puts the .gitattributes of the directory of a changed .gitattributes: its own text with the lines of its files. */
    @NotNull
    private DirCache translateAttributes(@NotNull SVNRepository svn, @NotNull DirCache index, @NotNull String path, @NotNull String inRoot,
                                         long revision) throws SVNException, IOException, CoreException {
        String dir = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
        String prefix = inRoot.substring(0, inRoot.lastIndexOf('/') + 1);
        SVNProperties dirProperties = new SVNProperties();
        Collection children = svn.getDir(dir, revision, dirProperties, (Collection) null);
        boolean ignores = flags.isTranslateIgnores() && toGitIgnore(dirProperties.getStringValue("svn:ignore")) != null;
        Map<String, String> attributes = new TreeMap<String, String>();
        String text = null;
        for (Object child : children) {
            SVNDirEntry dirEntry = (SVNDirEntry) child;
            String name = dirEntry.getName();
            String childPath = dir.length() == 0 ? name : dir + "/" + name;
            if (dirEntry.getKind() != SVNNodeKind.FILE) {
                continue;
            }
            if (GITATTRIBUTES.equals(name)) {
                ByteArrayOutputStream contents = new ByteArrayOutputStream();
                svn.getFile(childPath, revision, null, contents);
                text = new String(contents.toByteArray(), UTF8);
            } else if (!(ignores && GITIGNORE.equals(name)) && !isExcluded(prefix + name)) {
                SVNProperties properties = new SVNProperties();
                svn.getFile(childPath, revision, properties, null);
                String line = toGitAttributes(properties);
                if (line != null) {
                    attributes.put(name, line);
                }
            }
        }
        if (attributes.isEmpty()) {
            return index;
        }
        return put(index, prefix + GITATTRIBUTES, setAttributes(text, attributes));
    }

    /** Whether the revision changed what the file's line of .gitattributes says. */
    private boolean eolChanged(@NotNull SVNRepository svn, @NotNull String path, long revision, @Nullable SVNProperties properties)
            throws SVNException {
        if (!flags.isTranslateEol()) {
            return false;
        }
        SVNProperties before = new SVNProperties();
        try {
            svn.getFile(path, revision - 1, before, null);
        } catch (SVNException e) {
            return true; // the file came with a directory copied in this revision
        }
        return !Objects.equals(toGitAttributes(properties), toGitAttributes(before));
    }

    /** Sets the line of the file (null properties: a deleted file) in its directory's .gitattributes. */
    @NotNull
    private DirCache translateEol(@NotNull DirCache index, @NotNull String inRoot, @Nullable SVNProperties properties)
            throws IOException, CoreException {
        String name = inRoot.substring(inRoot.lastIndexOf('/') + 1);
        if (!flags.isTranslateEol() || GITATTRIBUTES.equals(name)) {
            return index;
        }
        String gitPath = inRoot.substring(0, inRoot.lastIndexOf('/') + 1) + GITATTRIBUTES;
        String line = toGitAttributes(properties);
        DirCacheEntry entry = index.getEntry(gitPath);
        String text = entry == null ? null : new String(context.getRepository().open(entry.getObjectId()).getBytes(), UTF8);
        String pattern = toPattern(name);
        String current = null;
        for (String old : text == null ? new String[0] : text.split("\n")) {
            if (old.startsWith(pattern + " ")) {
                current = old.substring(pattern.length() + 1);
            }
        }
        if (Objects.equals(line, current)) {
            return index;
        }
        return put(index, gitPath, setAttributes(text, Collections.singletonMap(name, line)));
    }

    /** The index with the text at the path, or without the path when the text is null. */
    @NotNull
    private DirCache put(@NotNull DirCache index, @NotNull String gitPath, @Nullable String text) throws IOException, CoreException {
        index = remove(index, gitPath);
        if (text == null) {
            return index;
        }
        DirCache next = DirCache.newInCore();
        DirCacheBuilder builder = next.builder();
        for (int i = 0; i < index.getEntryCount(); i++) {
            builder.add(index.getEntry(i));
        }
        addBlob(builder, gitPath, FileMode.REGULAR_FILE, text.getBytes(UTF8));
        builder.finish();
        return next;
    }

    /** The .gitignore text of an svn:ignore value: each pattern anchored to the directory; null when there is none. */
    @Nullable
    private static String toGitIgnore(@Nullable String ignores) {
        StringBuilder text = new StringBuilder();
        for (String pattern : ignores == null ? new String[0] : ignores.split("\n")) {
            if (pattern.trim().length() > 0) {
                text.append('/').append(pattern.trim()).append('\n');
            }
        }
        return text.length() == 0 ? null : text.toString();
    }

    /** The .gitattributes attributes of a file from svn:eol-style and a binary svn:mime-type, or null. */
    @Nullable
    private static String toGitAttributes(@Nullable SVNProperties properties) {
        if (properties == null) {
            return null;
        }
        String eol = properties.getStringValue("svn:eol-style");
        String mimeType = properties.getStringValue("svn:mime-type");
        String attributes = "native".equals(eol) ? "text" : "LF".equals(eol) ? "text eol=lf" : "CRLF".equals(eol) ? "text eol=crlf" : null;
        if (mimeType != null && !mimeType.startsWith("text/")) {
            attributes = attributes == null ? "binary" : attributes + " binary";
        }
        return attributes;
    }

    /**
     * The .gitattributes pattern of just the named file of the directory, as Git and JGit read it:
     * glob characters escaped, a space (which ends a pattern) written as [[:space:]].
     */
    @NotNull
    private static String toPattern(@NotNull String name) {
        StringBuilder pattern = new StringBuilder("/");
        for (char c : name.toCharArray()) {
            if (c == ' ') {
                pattern.append("[[:space:]]");
            } else {
                pattern.append("\\*?[]".indexOf(c) >= 0 ? "\\" : "").append(c);
            }
        }
        return pattern.toString();
    }

    /**
     * The .gitattributes text with the lines of the named files set (removed for null): its other
     * lines first, then one line a file ordered by its pattern; null when no line is left.
     */
    @Nullable
    private static String setAttributes(@Nullable String text, @NotNull Map<String, String> attributes) {
        List<String> lines = new ArrayList<String>();
        Map<String, String> files = new TreeMap<String, String>();
        for (String line : text == null ? new String[0] : text.split("\n")) {
            if (line.startsWith("/") && line.indexOf(' ') > 0) {
                files.put(line.substring(0, line.indexOf(' ')), line);
            } else if (line.trim().length() > 0) {
                lines.add(line);
            }
        }
        for (Map.Entry<String, String> file : attributes.entrySet()) {
            String pattern = toPattern(file.getKey());
            if (file.getValue() == null) {
                files.remove(pattern);
            } else {
                files.put(pattern, pattern + " " + file.getValue());
            }
        }
        lines.addAll(files.values());
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            result.append(line).append('\n');
        }
        return lines.isEmpty() ? null : result.toString();
    }

    /**
     * Adds one file: its text, executable from svn:executable, a symbolic link from svn:special.
     * Returns its properties; null when the file is excluded.
     */
    @Nullable
    private SVNProperties addFile(@NotNull SVNRepository svn, @NotNull DirCacheBuilder builder, @NotNull String path,
                                  @NotNull String gitPath, long revision) throws SVNException, IOException, CoreException {
        if (isExcluded(gitPath)) {
            return null;
        }
        SVNProperties properties = new SVNProperties();
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        svn.getFile(path, revision, properties, contents);
        byte[] data = contents.toByteArray();
        FileMode mode = FileMode.REGULAR_FILE;
        if (properties.containsName("svn:special")) {
            String text = new String(data, UTF8);
            if (text.startsWith("link ")) {
                data = text.substring("link ".length()).getBytes(UTF8);
                mode = FileMode.SYMLINK;
            }
        } else if (properties.containsName("svn:executable")) {
            mode = FileMode.EXECUTABLE_FILE;
        }
        if (flags.isTranslateEol() && LineEnding.CRLF.name().equals(properties.getStringValue("svn:eol-style"))) {
            data = new EolTranslatingStream(new ByteArrayInputStream(data), LineEnding.LF).readAllBytes();
        }
        addBlob(builder, gitPath, mode, data);
        return properties;
    }

    private void addBlob(@NotNull DirCacheBuilder builder, @NotNull String gitPath, @NotNull FileMode mode, @NotNull byte[] data)
            throws IOException, CoreException {
        ObjectInserter inserter = context.getRepository().newObjectInserter();
        try {
            DirCacheEntry dirEntry = new DirCacheEntry(gitPath);
            dirEntry.setFileMode(mode);
            dirEntry.setLength(data.length);
            dirEntry.setObjectId(inserter.insert(Constants.OBJ_BLOB, data));
            inserter.flush();
            builder.add(dirEntry);
        } finally {
            inserter.release();
        }
    }

    /** True when the path in the root, or its name, matches one of the remote's excluded path patterns. */
    private boolean isExcluded(@NotNull String gitPath) {
        String name = gitPath.substring(gitPath.lastIndexOf('/') + 1);
        for (String pattern : context.getOptions().getExcludedPaths(section)) {
            if (name.matches(pattern) || gitPath.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private DirCache readTree(@Nullable SkipRecord commit) throws IOException, CoreException {
        DirCache index = DirCache.newInCore();
        DirCacheBuilder builder = index.builder();
        if (commit != null) {
            org.eclipse.jgit.lib.ObjectReader reader = context.getRepository().newObjectReader();
            try {
                builder.addTree(new byte[0], DirCacheEntry.STAGE_0, reader, context.getCommit(commit).getTree());
            } finally {
                reader.release();
            }
        }
        builder.finish();
        return index;
    }

    /** The index without the path and everything below it. */
    @NotNull
    private static DirCache remove(@NotNull DirCache index, @NotNull String path) {
        DirCache next = DirCache.newInCore();
        DirCacheBuilder builder = next.builder();
        for (int i = 0; i < index.getEntryCount(); i++) {
            DirCacheEntry entry = index.getEntry(i);
            String entryPath = entry.getPathString();
            if (!entryPath.equals(path) && !entryPath.startsWith(path + "/")) {
                builder.add(entry);
            }
        }
        builder.finish();
        return next;
    }

    /** The path relative to the project, or null when it lies outside the project. */
    @Nullable
    private static String relative(@NotNull String projectPath, @NotNull String path) {
        if (path.equals(projectPath)) {
            return "";
        }
        if (path.startsWith(projectPath + "/")) {
            return path.substring(projectPath.length() + 1);
        }
        return null;
    }
}
