/*
 * Static helpers that inspect an SVN repository's history and tree to locate translation roots,
 * and that build the editor used to translate one log entry. findMatchingPaths walks the tree at
 * one revision, descending only toward configured roots, and reports which roots exist there.
 * findMergeRevision and findDivergentPath both iterate the log from the fetched head revision and
 * call findMatchingPaths. They use it to find the first revision where roots appear, or where two
 * editor contexts disagree. createEditor resolves the default section's provider and passes
 * through createEditorFor and createEditorForUrl to buildEditor. buildEditor wires change, delta
 * and directory editors around one shared editor state, and feeds the directory editor a
 * RevisionInfo made by toRevisionInfo.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.translation.CancellationHandler;
import com.gitsvn.engine.core.model.PathStore;
import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.gitsvn.engine.core.model.RootMatcher;
import com.bridge.core.lib.translation.SectionName;
import com.gitsvn.engine.core.sync.ChangeList;
import com.gitsvn.engine.core.sync.ChangedPath;
import com.bridge.core.lib.translation.EditorContext;
import com.translation.engine.core.runtime.EditorFactory;
import com.shared.git.core.util.PathUtil;
import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.translation.RepositoryOptions;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.shared.git.core.util.ResultUnwrapper;
import com.gitsvn.engine.core.sync.RevisionInfo;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.TranslationSpec;
import com.bridge.core.lib.translation.TreeEditor;
import com.gitsvn.engine.core.sync.editor.ChangeEditor;
import com.gitsvn.engine.core.sync.editor.DefaultEditorState;
import com.gitsvn.engine.core.sync.editor.DeltaEditor;
import com.gitsvn.engine.core.sync.editor.DirectoryEditor;
import com.bridge.core.lib.translation.EditorCallback;
import com.gitsvn.engine.core.sync.editor.EditorChain;
import com.gitsvn.engine.core.sync.editor.EditorFlag;
import com.gitsvn.engine.core.sync.editor.EditorState;
import com.gitsvn.engine.core.sync.editor.EditorWrapper;
import com.gitsvn.engine.core.sync.history.RevisionIterator;
import com.bridge.core.lib.translation.SearchOrder;
import com.gitsvn.engine.core.sync.report.ReportMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.TranslatorException;

public class RevisionUtil {

    /**
     * Reads the revision stored as fetched for this provider's spec name in the context options,
     * rather than asking the repository.
     */
    public static long getHeadRevision(@NotNull TranslationContext context, @NotNull RepositoryProvider repositoryProvider) {
        final RepositoryOptions options = context.getOptions();
        return options.getFetchedRevision(repositoryProvider.getSpec().getName());
    }

    /**
     * Searches the tree at the given revision, depth first from the repository root "", and
     * collects the RootInfo of every directory the editor context maps as a root, including ""
     * itself. It descends only into directories that are strict ancestors of some configured root,
     * so unrelated subtrees are never listed. Example: for roots "a/b" and "c", the listing of ""
     * yields "a", "c" and "x". "a" is queued because it lies above "a/b". "c" is not descended
     * into, but its RootInfo is added. "x" is ignored. Returns an empty set when no root exists at
     * that revision.
     */
    @SneakyThrows
    @NotNull
    public static Set findMatchingPaths(@NotNull RepositoryProvider provider, long revision, @NotNull EditorContext editorContext) {
        final Set result = new HashSet();
        SVNRepository repository = null;
        try {
            repository = provider.getRepository();

            // Used as a stack: children are pushed with addFirst, so the walk goes deep before
            // wide.
            final LinkedList pathsToVisit = new LinkedList();
            pathsToVisit.add("");

            while (pathsToVisit.size() > 0) {

                final String path = (String)pathsToVisit.removeFirst();
                Collection dirEntries = null;
                try {
                    // Lists the directory's entries at this revision; on a tolerated failure
                    // dirEntries stays null and only the root check below runs.
                    dirEntries = repository.getDir(path, revision, null, (Collection)null);
                } catch (SVNException e) {
                    // A missing root directory is tolerated; any other failure is rethrown.
                    if (!"".equals(path) || e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND) {
                        throw e;
                    }
                }
                // The repository root can itself be a root; this is checked even when its listing
                // failed with FS_NOT_FOUND.
                if ("".equals(path)) {
                    final RootInfo rootInfo = editorContext.getRoot("");
                    if (rootInfo != null) {
                        result.add(rootInfo);
                    }
                }
                if (dirEntries != null) {
                    for (Iterator i = dirEntries.iterator(); i.hasNext(); ) {
                        final SVNDirEntry dirEntry = (SVNDirEntry)i.next();
                        // Only directories matter: files are neither roots nor containers of
                        // roots.
                        if (dirEntry.getKind() == SVNNodeKind.DIR) {
                            final String entryPath = PathUtil.append(path, dirEntry.getName());
                            if (isUnderAnyRoot(editorContext, entryPath)) {
                                // Some root lies below this directory, so descend into it.
                                pathsToVisit.addFirst(entryPath);
                            }
                            // A directory can both contain deeper roots and be a root itself, so
                            // both checks run independently.
                            final RootInfo rootInfo = editorContext.getRoot(entryPath);
                            if (rootInfo != null) {
                                result.add(rootInfo);
                            }
                        }
                    }
                }
            }
        } catch (CoreException e) {
            // Both checked exception kinds are rewrapped as TranslatorException for callers.
            throw TranslatorException.wrap(e);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }

        return result;
    }

    /**
     * Returns the first revision yielded by the log iterator at which any of the given roots
     * exists in the tree, or -1 if none does. The first revision is always scanned in full. Later
     * revisions are skipped unless RootMatcher matches them. A revision that changes a known root
     * path returns at once, and otherwise the tree is scanned.
     */
    @SneakyThrows
    public static long findMergeRevision(@NotNull TranslationContext context, @NotNull RepositoryProvider provider, @NotNull Collection roots) {

        final EditorContext editorContext = new EditorContext(null, null, null, new ArrayList(roots));

        boolean firstRevision = true;

        final long headRevision = getHeadRevision(context, provider);
        // Starting revision is at least 1.
        final long startRevision = headRevision <= 0 ? 1 : headRevision;
        // Both the clamped start and the raw head revision are passed to log; revisions arrive in
        // the iterator's order toward the provider's end revision.
        final RevisionIterator ri = provider.log(startRevision, provider.getEndRevision(), headRevision, provider.getFilter(),
                SearchOrder.DEFAULT, true).revisions();
        while (ri.hasNext()) {
            final RevisionInfo r = (RevisionInfo) ri.next();

            // The first revision needs a full tree scan because roots may already exist there
            // regardless of what it changed.
            if (firstRevision) {
                final Set roundRoots = findMatchingPaths(provider, r.getRevision(), editorContext);
                if (roundRoots.size() > 0) {
                    return r.getRevision();
                }
                firstRevision = false;
            }
            // Revisions RootMatcher rejects are skipped without any repository access.
            final boolean matched = RootMatcher.matches(r, editorContext);
            if (!matched) {
              continue;
            }
            // If there is even a single known root among the paths - we are good!
            if (hasKnownRoot(r, editorContext)) {
                return r.getRevision();
            } else {
                // No known roots in the changed paths. We need to check if there is any paths that would
                // lead to mapping openings before we can say that definitely nothing is there and
                // nothing was created.

                final Set roundRoots = findMatchingPaths(provider, r.getRevision(), editorContext);
                if (roundRoots.size() > 0) {
                    return r.getRevision();
                }
            }
        }
        return -1;
    }

    /**
     * Compares the two RootInfo sets by path only. It returns a path found in the first set but
     * not the second; failing that, one found in the second but not the first; or null if the path
     * sets are equal. Example: {a, b} vs {b, c} gives "a"; {b} vs {b, c} gives "c". When several
     * differ, which one comes back depends on HashSet iteration order.
     */
    @Nullable
    private static String findFirstDifference(@NotNull Set firstRoots, @NotNull Set secondRoots) {
        final Set firstPathStringSet = new HashSet();
        for (Iterator iterator = firstRoots.iterator(); iterator.hasNext(); ) {
            final RootInfo info = (RootInfo)iterator.next();
            firstPathStringSet.add(info.getPath());
        }
        final Set secondPathStringSet = new HashSet();
        for (Iterator iterator = secondRoots.iterator(); iterator.hasNext(); ) {
            final RootInfo info = (RootInfo)iterator.next();
            secondPathStringSet.add(info.getPath());
        }
        // The copy is needed because removeAll below mutates firstPathStringSet, while the reverse
        // difference must subtract the original first set.
        final HashSet firstPathStringSetCopy = new HashSet(firstPathStringSet);
        firstPathStringSet.removeAll(secondPathStringSet);
        if (firstPathStringSet.size() > 0) {
            return (String) firstPathStringSet.iterator().next();
        } else {
            secondPathStringSet.removeAll(firstPathStringSetCopy);
            if (secondPathStringSet.size() > 0) {
                return (String) secondPathStringSet.iterator().next();
            }
        }
        return null;
    }

    /**
     * Walks the log like findMergeRevision, but compares two editor contexts and returns the first
     * path on which they disagree. When divergentRevision is non-null, the revision of that
     * disagreement is written to its element 0. Returns null, leaving the array untouched, if no
     * revision shows a difference.
     */
    @SneakyThrows
    public static String findDivergentPath(@NotNull TranslationContext context,
                                           @NotNull RepositoryProvider provider,
                                           @NotNull EditorContext firstEditorContext,
                                           @NotNull EditorContext secondEditorContext,
                                           long[] divergentRevision) {
        boolean firstRevision = true;

        final long headRevision = getHeadRevision(context, provider);
        // Starting revision is at least 1.
        final long startRevision = headRevision <= 0 ? 1 : headRevision;
        final RevisionIterator ri = provider.log(startRevision, provider.getEndRevision(), headRevision, provider.getFilter(),
                SearchOrder.DEFAULT, true).revisions();
        while (ri.hasNext()) {
            final RevisionInfo r = (RevisionInfo) ri.next();

            if (firstRevision) {

                // The first revision compares full tree scans for both contexts, since either may
                // already have roots there.
                final String divergentRootCandidate = findFirstDifference(
                        findMatchingPaths(provider, r.getRevision(), firstEditorContext),
                        findMatchingPaths(provider, r.getRevision(), secondEditorContext));
                if (divergentRootCandidate != null) {
                    if (divergentRevision != null) {
                        divergentRevision[0] = r.getRevision();
                    }
                    return divergentRootCandidate;
                } else {
                    firstRevision = false;
                }
            } else {
                final boolean matched1 = RootMatcher.matches(r, firstEditorContext);
                final boolean matched2 = RootMatcher.matches(r, secondEditorContext);
                // A revision neither context matches cannot make them diverge and is skipped.
                if (!matched1 && !matched2) {
                  continue;
                }
                // If only one context matches, the trees are compared at once; if the scans agree,
                // the per-path checks below still run.
                if (matched1 != matched2) {
                    final String divergentRootCandidate = findFirstDifference(
                            findMatchingPaths(provider, r.getRevision(), firstEditorContext),
                            findMatchingPaths(provider, r.getRevision(), secondEditorContext));
                    if (divergentRootCandidate != null) {
                        if (divergentRevision != null) {
                            divergentRevision[0] = r.getRevision();
                        }
                        return divergentRootCandidate;
                    }
                }

                // From here, every revision reaching this point is matched by at least one
                // context.
                final Set changedPaths = r.getChanges().getPaths();

                boolean isAffected = false;
                for (Iterator iterator = changedPaths.iterator(); iterator.hasNext(); ) {
                    final String s = (String)iterator.next();
                    // A revision counts as affected if any changed path is matched, with the true
                    // flag, by either context.
                    final boolean affected1 = firstEditorContext.matches(s, true);
                    final boolean affected2 = secondEditorContext.matches(s, true);
                    if (affected1 || affected2) {
                        isAffected = true;
                        break;
                    }
                }
                // Affected revisions get a full tree comparison; if the root sets agree, the loop
                // moves on to the next revision.
                if (isAffected) {
                    final String divergentRootCandidate = findFirstDifference(
                            findMatchingPaths(provider, r.getRevision(), firstEditorContext),
                            findMatchingPaths(provider, r.getRevision(), secondEditorContext)
                    );
                    if (divergentRootCandidate != null) {
                        if (divergentRevision != null) {
                            divergentRevision[0] = r.getRevision();
                        }
                        return divergentRootCandidate;
                    }
                } else {
                    // Unaffected revisions are compared path by path without a tree scan. The
                    // first changed path that exactly one context looks up as a root is returned
                    // as the divergent path.
                    for (Iterator iterator = changedPaths.iterator(); iterator.hasNext(); ) {
                        final String s = (String)iterator.next();
                        final boolean contains1 = firstEditorContext.lookup(s) != null;
                        final boolean contains2 = secondEditorContext.lookup(s) != null;
                        if (contains1 != contains2) {
                            if (divergentRevision != null) {
                                divergentRevision[0] = r.getRevision();
                            }
                            return s;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when any changed path of the revision is a root known to the context; a revision with
     * no changed paths yields false.
     */
    private static boolean hasKnownRoot(@NotNull RevisionInfo revision, @NotNull EditorContext editorContext) {
        final Set changedPaths = revision.getChanges().getPaths();
        for (Iterator i = changedPaths.iterator(); i.hasNext(); ) {
            final String srcPath = (String)i.next();
            if (editorContext.lookup(srcPath) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when path is a strict ancestor of at least one configured root, meaning the tree walk
     * must descend into it.
     */
    private static boolean isUnderAnyRoot(@NotNull EditorContext editorContext, @NotNull String path) {
        for (Iterator i = editorContext.getRoots().iterator(); i.hasNext(); ) {
            final RootInfo rootInfo = (RootInfo) i.next();
            if (isParentPath(rootInfo, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strict-ancestor test by path segments. The root must be deeper than path and agree with it
     * segment by segment over path's depth. Example: root "a/b/c" with path "a/b" has depths 3 > 2
     * and matching segments, so it is true. Path "a/x" fails on the second segment. Path "a/b/c"
     * has equal depth and is false.
     */
    private static boolean isParentPath(@NotNull RootInfo root, String path) {
        final String rootPath = root.getPath();
        final int rootPathLength = PathUtil.getDepth(rootPath);
        final int pathLength = PathUtil.getDepth(path);
        // Rejecting equal or shallower roots also guarantees the root iterator has at least
        // pathLength segments for the loop below.
        if (rootPathLength <= pathLength) {
            return false;
        }
        final Iterable rootSegmentsIterable = PathUtil.getSegments(rootPath);
        final Iterable pathSegmentsIterable = PathUtil.getSegments(path);
        final Iterator rootSegmentsIterator = rootSegmentsIterable.iterator();
        final Iterator pathSegmentsIterator = pathSegmentsIterable.iterator();
        for (int i = 0; i < pathLength; i++) {
            final String rootSegment = (String) rootSegmentsIterator.next();
            final String pathSegment = (String) pathSegmentsIterator.next();
            if (!PathUtil.segmentEquals(rootSegment, pathSegment)) {
                return false;
            }
        }
        return true;
    }


    // Editor support

    @SneakyThrows
    public static ISVNEditor createEditor(final TranslationContext context, final SVNLogEntry logEntry, final EditorCallback callback, SearchOrder searchOrder) {
        // Builds the editor against the provider of the default section's spec, failing with
        // CoreException when no such spec exists.
        final SectionName remoteSection = SectionName.DEFAULT;
        final TranslationSpec spec = context.getSpecStore().findSpec(remoteSection);
        if (spec == null) {
            throw new CoreException("Cannot find remote section \"" + remoteSection + "\"");
        }
        final RepositoryProvider remoteProvider = context.getProvider(spec);
        return createEditorFor(context, remoteProvider, logEntry, callback, searchOrder);
    }

    @SneakyThrows
    private static ISVNEditor createEditorFor(final TranslationContext context, final RepositoryProvider remoteProvider, SVNLogEntry logEntry, final EditorCallback callback, SearchOrder searchOrder) {
        // The provider's SVN URL is passed as the URL and its getPath(true) value as the branch
        // path.
        return createEditorForUrl(context, remoteProvider, logEntry, remoteProvider.getUrl().getSVNURL(), remoteProvider.getPath(true), callback, searchOrder);
    }

    @SneakyThrows
    private static ISVNEditor createEditorForUrl(final TranslationContext context,
                                                final RepositoryProvider localProvider,
                                                final SVNLogEntry revision,
                                                final SVNURL url,
                                                final String branchPath,
                                                final EditorCallback callback,
                                                final SearchOrder searchOrder) {
        final String basePath = localProvider.getBasePath();
        // A provider whose end revision is below 1, such as 0 or -1, forces empty revisions on the
        // directory editor.
        final boolean forceEmptyRevisions = localProvider.getEndRevision() < 1L;
        return buildEditor(context, localProvider, revision, basePath, branchPath, forceEmptyRevisions, callback, searchOrder);
    }

    /**
     * Loads the repository options and builds an EditorChain whose change, delta and directory
     * editors share one DefaultEditorState. It sets the chain flags from the options and marks the
     * chain root-mapped when a root at "" has a resolvable ref. The directory editor receives the
     * RevisionInfo built from logEntry. The chain is wrapped in a cancellable editor.
     */
    @SneakyThrows
    private static ISVNEditor buildEditor(final TranslationContext context,
                                         final RepositoryProvider localProvider,
                                         final SVNLogEntry logEntry,
                                         final String basePath,
                                         final String branchPath,
                                         final boolean forceEmptyRevisions,
                                         final EditorCallback callback,
                                         final SearchOrder searchOrder) {
        final RepositoryOptions remoteOptions = context.getOptions();
        // Options are loaded before any flag is read, so the flags below come from the loaded
        // options.
        remoteOptions.load();

        final boolean modernMergeOptions = remoteOptions.isModernMergeOptions();
        final boolean autoMergeBase = remoteOptions.isAutoMergeBase();
        final boolean mapAllBranches = remoteOptions.isMapAllBranches();
        final boolean shelveRevisionBranches = remoteOptions.isShelveRevisionBranches();
        final boolean translateTrueBranches = remoteOptions.isTranslateTrueBranches();

        final ReportMode reportMode = ReportMode.DEFAULT;
        final CancellationHandler commitOptions = CancellationHandler.NONE;

        final TranslationSpec spec = localProvider.getSpec();
        final EditorContext prevContext = spec.getEditorContext();

        final EditorChain chain = new EditorChain(spec.getEditorContext(), commitOptions, new PathStore());
        final EditorState state = new DefaultEditorState(context, localProvider, modernMergeOptions, autoMergeBase, mapAllBranches, translateTrueBranches);
        final DirectoryEditor dirEditor = new DirectoryEditor(state, context, localProvider, false, basePath, shelveRevisionBranches, new PathStore());
        state.setReportMode(reportMode);
        // MODERN_MERGE_OPTIONS and AUTO_MERGE_BASE are added only when enabled in the options;
        // DEFAULT is always added.
        if (modernMergeOptions) {
            chain.addFlag(EditorFlag.MODERN_MERGE_OPTIONS);
        }
        if (autoMergeBase) {
            chain.addFlag(EditorFlag.AUTO_MERGE_BASE);
        }

        chain.addFlag(EditorFlag.DEFAULT);

        final ChangeEditor changeEditor = new ChangeEditor(state, context, localProvider, modernMergeOptions, autoMergeBase, mapAllBranches, translateTrueBranches);
        final DeltaEditor deltaEditor = new DeltaEditor(state, context, localProvider, CancellationHandler.NONE, new PathStore(),
                modernMergeOptions, autoMergeBase, mapAllBranches, translateTrueBranches);

        chain.setChangeEditor(changeEditor);
        chain.setDeltaEditor(deltaEditor);
        chain.setDirectoryEditor(dirEditor);

        // Only a root at the repository path "" whose ref resolves in the context marks the chain
        // as root-mapped; roots at any other path never do.
        for (Iterator i = prevContext.getRoots().iterator(); i.hasNext(); ) {
            final RootInfo rootInfo = (RootInfo)i.next();
            if ("".equals(rootInfo.getPath())) {
                if (context.resolveRef(rootInfo.getRef()) != null) {
                    chain.setRootMapped(true);
                }
            }
        }
        // The branch path is the revision's path and its author lookup hint.
        final RevisionInfo revisionInfo = toRevisionInfo(logEntry, basePath, spec.getLocation(),
                branchPath, searchOrder);
        // The directory editor is configured after construction with the empty-revision mode, the
        // revision, the editor factory and the caller's callback.
        dirEditor.setForceEmptyRevisions(forceEmptyRevisions);
        dirEditor.setRevision(revisionInfo);
        dirEditor.setFactory(EditorFactory.DEFAULT);
        dirEditor.setCallback(callback);

        // The caller drives the chain through EditorWrapper under SVNCancellableEditor, with a
        // TreeEditor built on the same no-op cancellation handler.
        return SVNCancellableEditor.newInstance(
                new EditorWrapper(chain),
                new TreeEditor(commitOptions), SVNDebugLog.getDefaultLog());
    }

    /**
     * Converts a log entry into a RevisionInfo whose changes are relative to basePath, or returns
     * null for a null entry. Changed paths outside basePath are dropped. Copy sources outside
     * basePath flag both the changed path and the whole revision as outside. A missing author
     * becomes "(no author)" and a missing date becomes the epoch. The author identity is resolved
     * through searchOrder using path.
     */
    public static RevisionInfo toRevisionInfo(SVNLogEntry logEntry, String basePath, RepoLocation repositoryUrl, String path, SearchOrder searchOrder) {
        if (logEntry == null) {
            return null;
        }
        final long rev = logEntry.getRevision();
        final Map logEntryPaths = logEntry.getChangedPaths();
        final String author = logEntry.getAuthor();
        final Date date = logEntry.getDate();
        final String message = logEntry.getMessage();
        final ChangeList changeList = new ChangeList();
        boolean outsideAnyRoot = false;
        for (Iterator pathsIterator = logEntryPaths.keySet().iterator(); pathsIterator.hasNext(); ) {
            final String logEntryPath = (String) pathsIterator.next();
            final SVNLogEntryPath logEntryRecord = (SVNLogEntryPath)logEntryPaths.get(logEntryPath);
            final String p = PathUtil.canonicalize(logEntryPath);
            // Paths are canonicalised before the containment test, so variant spellings of the
            // same path are judged alike; paths outside basePath are dropped.
            if (!PathUtil.isUnder(p, basePath, false)) {
              continue;
            }
            String relativePath = PathUtil.getRelativePath(basePath, p);

            // The copy revision is kept as given, even when the copy source lies outside basePath.
            String copiedTreePath = logEntryRecord.getCopyPath();
            long copiedTreeRev = logEntryRecord.getCopyRevision();
            boolean copiedTreeOutside = false;
            if (copiedTreePath != null) {
                copiedTreePath = PathUtil.canonicalize(copiedTreePath);
                // An outside copy source keeps its canonical full path instead of being made
                // relative, so outside and inside copy paths are in different forms.
                if (!PathUtil.isUnder(copiedTreePath, basePath, false)) {
                    // Mark copied revision as "outside" ones.
                    outsideAnyRoot = true;
                    copiedTreeOutside = true;
                } else {
                    copiedTreePath = PathUtil.getRelativePath(basePath, copiedTreePath);
                }
            }
            final ChangedPath changedPath = new ChangedPath(relativePath, rev, copiedTreePath, copiedTreeRev, logEntryRecord.getType(), false);
            changedPath.setOutside(copiedTreeOutside);
            changeList.add(changedPath);
        }

        final String authorInfo = author == null ? "(no author)" : author;
        final Date dateInfo = date == null ? new Date(0) : date;
        // The identity is looked up from the author, path and date after the defaults above are
        // applied, then passed through ResultUnwrapper.check.
        final PersonIdent ident = (PersonIdent) ResultUnwrapper.check(searchOrder.getPersonIdent(authorInfo, path, dateInfo));

        final RevisionInfo revisionInfo = new RevisionInfo(rev, changeList, ident, message, repositoryUrl, path);
        // The revision is outside if any kept path was copied from outside basePath.
        revisionInfo.setOutside(outsideAnyRoot);

        return revisionInfo;
    }
}
