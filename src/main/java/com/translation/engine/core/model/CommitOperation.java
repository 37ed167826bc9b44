/*
 * Setters configure the operation; run then opens an SVN session and has collectChanges fill an
 * EditBuilder keyed by SVN path before any commit editor exists, so Git reads and SVN queries
 * finish first. collectChanges settles the shape of the revision: folded deletions, a branch
 * deletion, or a creation by copy or mkdir. compareTrees then walks the two Git trees one level at
 * a time, turning entries into file and directory changes with their properties. The
 * .gitattributes rules read for the target tree stay in a field that putEolStyle consults for new
 * and modified files. commitInfo keeps the result for getCommitInfo.
 */
package com.translation.engine.core.model;

import com.a.a.a.b.eol.AttributeCollector;
import com.a.a.a.b.eol.AttributeReader;
import com.a.a.a.b.eol.EolTranslatingStream;
import com.a.a.a.b.props.AutoPropertyProvider;
import com.a.a.a.b.props.PropertyProvider;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.SyncFlags;
import com.bridge.core.lib.translation.TranslationContext;
import com.gitsvn.core.git.repository.MergeInfoUpdate;
import com.shared.git.core.util.PathUtil;
import com.shared.lib.core.errors.CoreException;
import com.tools.vcs.bridge.core.match.attributes.AttributeValue;
import com.tools.vcs.bridge.core.text.LineEnding;
import com.tools.vcs.bridge.model.PatternList;
import com.translation.engine.core.errors.OperationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Turns the difference between two Git trees into one SVN revision on a branch root. The branch
 * may first be created as a copy of another root, or replaced by one; folded deletions remove
 * other roots in the same revision. The tree walk is depth-first, so the SVN editor receives its
 * calls in the nesting it expects.
 */
public class CommitOperation {

    private static final String EXECUTABLE = "svn:executable";
    private static final String SPECIAL = "svn:special";
    private static final String MERGEINFO = "svn:mergeinfo";
    private static final String IGNORE = "svn:ignore";
    private static final String EOL_STYLE = "svn:eol-style";
    private static final String GITIGNORE = ".gitignore";
    private static final String GITATTRIBUTES = ".gitattributes";

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final RepositoryProvider repositories;
    @Nullable
    private final SkipRecord sourceCommit;
    @NotNull
    private final SkipRecord targetCommit;
    @Nullable
    private final RootInfo sourceRoot;
    /**
     * checkUpToDate compares it with the branch's last changed revision; below zero turns that
     * check off.
     */
    private final long baseRevision;

    @Nullable
    private RootInfo targetRoot;
    /**
     * With a creation, the revision stops at the created root directory, and no tree contents are
     * sent.
     */
    private boolean creatingRoot;
    /**
     * The revision deletes the branch path, plus any pathIds, and nothing else.
     */
    private boolean deletion;
    /**
     * With a creation, the existing branch path is deleted and added again in the same revision.
     */
    private boolean replacement;
    /**
     * Below zero, a created branch is made by mkdir instead of a copy of sourceRoot.
     */
    private long copyRevision = -1;
    private boolean preserveDates;
    /**
     * Passed through charsetMode before it reaches the commit editor.
     */
    private String message = "";
    @Nullable
    private String author;
    @NotNull
    private CharsetMode charsetMode = CharsetMode.DEFAULT;
    @Nullable
    private Date date;
    @NotNull
    private DateOptions dateOptions = DateOptions.DEFAULT;
    @Nullable
    private MergeInfoUpdate mergeInfoUpdate;
    /**
     * Paths relative to the session location; each element is cast to String when the deletions
     * are collected.
     */
    @Nullable
    private Set pathIds;
    /**
     * When set, run switches the repository's hooks to !skipHooks before any check.
     */
    @Nullable
    private RepositoryHooksToggle hooksToggle;
    @Nullable
    private SVNProperties revisionProperties;
    private boolean updateRefs;
    private boolean checkConflicts;
    private boolean protectDeletions;
    private boolean skipHooks;
    private boolean dryRun;
    @NotNull
    private NodeOptions nodeOptions = NodeOptions.DEFAULT;
    @NotNull
    private RevisionLimit revisionLimit = RevisionLimit.of(1);
    private long forcedRevision = -1;
    /**
     * Gives new files the auto-properties of the SVN configuration.
     */
    @Nullable
    private PropertyProvider propertyProvider = AutoPropertyProvider.create(new PatternList());

    /**
     * Null before run, after a dry run and after an empty change.
     */
    @Nullable
    private SVNCommitInfo commitInfo;
    /**
     * The translation flags the repository records: directories' .gitignore files set svn:ignore,
     * .gitattributes rules set svn:eol-style.
     */
    @NotNull
    private final SyncFlags syncFlags;
    /**
     * The .gitattributes rules of the target tree, null when line endings are not translated.
     */
    @Nullable
    private AttributeCollector attributes;

    /**
     * @param sourceCommit  the Git commit SVN has on the branch now, null when the branch starts
     *                      empty
     * @param targetCommit  the Git commit SVN is to get
     * @param sourceRoot    the root the changes go to, or for a created branch the root it is
     *                      copied from
     * @param baseRevision  the SVN revision the change is based on, -1 when unknown
     */
    public CommitOperation(@NotNull TranslationContext context,
                           @NotNull RepositoryProvider repositories,
                           @Nullable SkipRecord sourceCommit,
                           @NotNull SkipRecord targetCommit,
                           @Nullable RootInfo sourceRoot,
                           long baseRevision) {
        this.context = context;
        this.repositories = repositories;
        this.sourceCommit = sourceCommit;
        this.targetCommit = targetCommit;
        this.sourceRoot = sourceRoot;
        this.baseRevision = baseRevision;
        this.syncFlags = context.getOptions().getSyncFlags();
    }

    /**
     * Sends the change. Leaves the new revision in getCommitInfo, or null there when the change
     * was empty and no revision was made.
     */
    public void run(@NotNull CommitOptions options) {
        SVNRepository repository;
        try {
            // Opening is the only step outside the try, so a failure here leaves no session to
            // close.
            repository = repositories.openSession();
        } catch (CoreException e) {
            throw new OperationException(e.getMessage(), e);
        }
        ISVNEditor editor = null;
        try {
            if (hooksToggle != null) {
                // This happens before any check, so the switch stays in effect even when the
                // change is then refused or turns out empty.
                hooksToggle.toggleHooks(repository, !skipHooks);
            }
            String branchPath = getBranchPath();
            // A created or replaced branch has no earlier state to conflict with, so only changes
            // to an existing branch are checked.
            if (checkConflicts && !isCreation()) {
                checkUpToDate(repository, branchPath);
            }
            // Only the empty branch path counts as the project root; deleting any other root
            // passes.
            if (deletion && protectDeletions && "".equals(branchPath)) {
                throw new OperationException("Refusing to delete the project root");
            }
            // The builder reads the session location and the repository root now, so it can name
            // copy sources and mergeinfo paths from the repository root.
            EditBuilder edit = new EditBuilder(repository);
            // All Git reads and SVN queries, mergeinfo logs included, happen here before an editor
            // exists; an empty result makes no revision.
            if (!collectChanges(edit, branchPath)) {
                commitInfo = null;
                return;
            }
            // A dry run goes through every check and read and reports the same failures a real run
            // would, but sends nothing.
            if (dryRun) {
                commitInfo = null;
                return;
            }
            boolean local = "file".equals(repository.getLocation().getProtocol());
            editor = repository.getCommitEditor(charsetMode.apply(message), buildRevisionProperties(local));
            edit.send(editor);
            commitInfo = editor.closeEdit();
            // Clearing the variable marks the edit as finished, so the finally block aborts only
            // an edit that failed before closeEdit returned.
            editor = null;
            if (!local) {
                // This runs once the revision exists; its failure is logged, not thrown, so the
                // commit stands.
                setRevisionDate(repository, commitInfo.getNewRevision());
            }
        } catch (SVNException e) {
            throw new OperationException(e.getMessage(), e);
        } catch (IOException e) {
            throw new OperationException("Failed to read Git commit " + targetCommit + ": " + e.getMessage(), e);
        } finally {
            if (editor != null) {
                try {
                    editor.abortEdit();
                } catch (SVNException e) {
                    // the original failure is the one reported
                }
            }
            // Reached on every way out, including the early returns for an empty change or a dry
            // run.
            repository.closeSession();
        }
    }

    @Nullable
    public SVNCommitInfo getCommitInfo() {
        return commitInfo;
    }

    /**
     * A created or replaced branch has a target root; a modified or deleted one has none.
     */
    private boolean isCreation() {
        return targetRoot != null;
    }

    /**
     * The root that receives the tree changes: the created root, or the branch's own root.
     */
    @NotNull
    private String getBranchPath() {
        // For a creation, sourceRoot is only the copy source; with neither root set the commit has
        // no SVN location.
        RootInfo root = isCreation() ? targetRoot : sourceRoot;
        if (root == null) {
            throw new OperationException("Failed to find the SVN location of commit " + targetCommit);
        }
        return root.getPath();
    }

    /**
     * Refuses a change to a branch that SVN changed after the revision the change is based on.
     */
    private void checkUpToDate(@NotNull SVNRepository repository, @NotNull String branchPath) throws SVNException {
        if (baseRevision < 0) {
            return;
        }
        // info at HEAD gives the revision the path last changed in, and a missing path passes.
        // With baseRevision 40, a last change in r42 refuses the commit, while r40 lets it
        // through.
        SVNDirEntry entry = repository.info(branchPath, -1);
        if (entry != null && entry.getRevision() > baseRevision) {
            throw new OperationException("svn: E160024: Path '" + branchPath + "' is out of date: changed in r"
                    + entry.getRevision() + " after r" + baseRevision);
        }
    }

    /**
     * Fills the edit; false when there is nothing to send.
     */
    private boolean collectChanges(@NotNull EditBuilder edit, @NotNull String branchPath) throws SVNException, IOException {
        // Folded deletions come first and share the revision with whatever the branch itself does.
        if (pathIds != null) {
            for (Object path : pathIds) {
                edit.delete((String) path);
            }
        }
        if (deletion) {
            // No tree comparison is needed; true makes a revision even when nothing else changes.
            edit.delete(branchPath);
            return true;
        }
        // A zero commit id stands for an empty branch, the same as a missing source commit.
        boolean emptySource = sourceCommit == null || sourceCommit.isZero();
        if (isCreation()) {
            // Missing parent folders of the new root are added in the same revision.
            edit.createParents(branchPath);
            if (replacement) {
                // The delete and the mkdir or copy below land on the same Change, which send turns
                // into deleteEntry followed by addDir.
                edit.delete(branchPath);
            }
            if (sourceRoot != null && copyRevision >= 0) {
                // The copy brings sourceRoot's content as of copyRevision, so the tree difference
                // below is still taken against sourceCommit.
                edit.copy(branchPath, sourceRoot.getPath(), copyRevision);
            } else {
                // Without a replacement, an existing directory is kept and only a missing one is
                // made.
                if (replacement || edit.kindOf(branchPath) == SVNNodeKind.NONE) {
                    edit.mkdir(branchPath);
                }
                // A root made by mkdir starts empty, so every entry of the target tree is sent as
                // added.
                emptySource = true;
            }
            if (creatingRoot) {
                // The creation alone is the change, so true is returned without reading any tree.
                return true;
            }
        }
        // A zero target commit gives a null new tree, and compareTrees then deletes each entry of
        // the old one.
        ObjectId newTree = targetCommit.isZero() ? null : readTree(targetCommit);
        ObjectId oldTree = emptySource ? null : readTree(sourceCommit);
        // The rules must be read before the comparison, because putEolStyle looks them up for each
        // file it handles.
        if (newTree != null && syncFlags.isTranslateEol()) {
            readAttributes(newTree);
        }
        if (mergeInfoUpdate != null) {
            edit.setMergeInfo(branchPath, mergeInfoUpdate);
        }
        compareTrees(edit, branchPath, oldTree, newTree);
        // Folded deletions, mergeinfo or a .gitignore change alone also leave the edit non-empty.
        return !edit.isEmpty();
    }

    @NotNull
    private ObjectId readTree(@NotNull SkipRecord commit) throws IOException {
        RevWalk walk = new RevWalk(context.getRepository());
        try {
            // Only the commit's root tree id is kept; the walk is released right after.
            return walk.parseCommit(commit.toObjectId()).getTree().getId();
        } finally {
            walk.release();
        }
    }

    /**
     * Adds the difference of two trees, either of which may be null, under the SVN path. While
     * ignores and line endings are translated, .gitignore and .gitattributes stand for properties
     * and are not sent as files.
     */
    private void compareTrees(@NotNull EditBuilder edit, @NotNull String path, @Nullable ObjectId oldTree, @Nullable ObjectId newTree) throws IOException {
        // TreeMaps keep each directory's entries in name order.
        Map<String, Entry> oldEntries = listTree(oldTree);
        Map<String, Entry> newEntries = listTree(newTree);
        if (syncFlags.isTranslateIgnores()) {
            // .gitignore leaves both listings before the comparison, so it becomes this
            // directory's svn:ignore and is not sent as a file.
            translateIgnores(edit, path, oldEntries.remove(GITIGNORE), newEntries.remove(GITIGNORE));
        }
        if (syncFlags.isTranslateEol()) {
            // The rules were already read for the whole tree by readAttributes; here the files are
            // only kept out of SVN.
            oldEntries.remove(GITATTRIBUTES);
            newEntries.remove(GITATTRIBUTES);
        }
        for (Map.Entry<String, Entry> old : oldEntries.entrySet()) {
            Entry updated = newEntries.get(old.getKey());
            // A kind change, such as a file that became a directory, deletes the old node although
            // the name stays; the add below then reuses that Change, so SVN sees a delete and an
            // add of one path.
            if (updated == null || updated.isTree() != old.getValue().isTree()) {
                edit.delete(append(path, old.getKey()));
            }
        }
        for (Map.Entry<String, Entry> added : newEntries.entrySet()) {
            String childPath = append(path, added.getKey());
            Entry entry = added.getValue();
            Entry old = oldEntries.get(added.getKey());
            boolean sameKind = old != null && old.isTree() == entry.isTree();
            if (entry.isTree()) {
                if (!sameKind) {
                    edit.mkdir(childPath);
                    // The new directory is compared against nothing, so all its contents are
                    // added.
                    compareTrees(edit, childPath, null, entry.id);
                } else if (!entry.id.equals(old.id)) {
                    compareTrees(edit, childPath, old.id, entry.id);
                }
            } else if (!sameKind) {
                Map<String, SVNPropertyValue> properties = newFileProperties(childPath, entry);
                edit.addFile(childPath, entry, toSvnText(entry, properties), properties);
            } else if (!entry.id.equals(old.id) || !entry.mode.equals(old.mode)) {
                Map<String, SVNPropertyValue> properties = changedProperties(childPath, old, entry);
                // When only the mode changed, for example 100644 to 100755 with the same blob, no
                // text is sent, only the property change.
                edit.modifyFile(childPath, entry.id.equals(old.id) ? null : toSvnText(entry, properties), properties);
            }
        }
    }

    /**
     * Entries of a tree by name; a gitlink (submodule) has no SVN form and is left out.
     */
    @NotNull
    private Map<String, Entry> listTree(@Nullable ObjectId tree) throws IOException {
        Map<String, Entry> entries = new TreeMap<String, Entry>();
        if (tree == null) {
            return entries;
        }
        TreeWalk walk = new TreeWalk(context.getRepository());
        try {
            walk.addTree(tree);
            // One level at a time, so compareTrees can skip an unchanged subtree by its id.
            walk.setRecursive(false);
            while (walk.next()) {
                FileMode mode = walk.getFileMode(0);
                if (mode == FileMode.GITLINK) {
                    continue;
                }
                entries.put(walk.getNameString(), new Entry(mode, walk.getObjectId(0)));
            }
        } finally {
            walk.release();
        }
        return entries;
    }

    @NotNull
    private byte[] readBlob(@NotNull ObjectId blob) throws IOException {
        ObjectReader reader = context.getRepository().newObjectReader();
        try {
            // The whole blob is loaded into memory.
            return reader.open(blob).getCachedBytes(Integer.MAX_VALUE);
        } finally {
            reader.release();
        }
    }

    /**
     * A new file's properties: its mode's, then the auto-properties of its name.
     */
    @NotNull
    private Map<String, SVNPropertyValue> newFileProperties(@NotNull String path, @NotNull Entry entry) {
        SVNProperties base = new SVNProperties();
        if (entry.mode == FileMode.EXECUTABLE_FILE && nodeOptions.isExecutable()) {
            base.put(EXECUTABLE, "*");
        }
        if (entry.mode == FileMode.SYMLINK && nodeOptions.isSpecial()) {
            base.put(SPECIAL, "*");
        }
        // A symbolic link gets only its mode's properties: no auto-properties and no
        // svn:eol-style.
        if (entry.mode == FileMode.SYMLINK) {
            return base.asMap();
        }
        Map<String, SVNPropertyValue> properties = new TreeMap<String, SVNPropertyValue>(propertyProvider == null
                ? base.asMap() : (Map<String, SVNPropertyValue>) propertyProvider.getProperties(null, tail(path), base));
        // This runs last, so an svn:eol-style from .gitattributes replaces one given by the
        // auto-properties.
        putEolStyle(properties, path);
        return properties;
    }

    /**
     * Properties that change with the file's mode; a null value removes the property.
     */
    @NotNull
    private Map<String, SVNPropertyValue> changedProperties(@NotNull String path, @NotNull Entry old, @NotNull Entry entry) {
        Map<String, SVNPropertyValue> properties = new TreeMap<String, SVNPropertyValue>();
        boolean wasExecutable = old.mode == FileMode.EXECUTABLE_FILE;
        boolean isExecutable = entry.mode == FileMode.EXECUTABLE_FILE;
        if (nodeOptions.isExecutable() && wasExecutable != isExecutable) {
            // Example: a file going from 100755 to 100644 gets svn:executable mapped to null, and
            // send passes that null to changeFileProperty, which removes the property.
            properties.put(EXECUTABLE, isExecutable ? SVNPropertyValue.create("*") : null);
        }
        boolean wasLink = old.mode == FileMode.SYMLINK;
        boolean isLink = entry.mode == FileMode.SYMLINK;
        if (nodeOptions.isSpecial() && wasLink != isLink) {
            properties.put(SPECIAL, isLink ? SVNPropertyValue.create("*") : null);
        }
        if (!isLink) {
            // svn:eol-style is put again on each modification, so a changed .gitattributes rule
            // reaches a file only when the file itself changes; with no rule, an existing
            // svn:eol-style is left as it is.
            putEolStyle(properties, path);
        }
        return properties;
    }

    /**
     * The text as SVN keeps a file of the properties: with CRLF line endings when its svn:eol-style
     * is CRLF (Git keeps LF); a symbolic link kept as svn:special is "link " and its target.
     */
    @NotNull
    private byte[] toSvnText(@NotNull Entry entry, @NotNull Map<String, SVNPropertyValue> properties) throws IOException {
        byte[] text = readBlob(entry.id);
        if (entry.mode == FileMode.SYMLINK && nodeOptions.isSpecial()) {
            // The target is read as UTF-8. With svn:special off, a link gets no svn:eol-style, so
            // its target is sent as plain file text.
            return ("link " + new String(text, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }
        SVNPropertyValue eol = properties.get(EOL_STYLE);
        // putEolStyle stores LineEnding names, so "CRLF" is the only value converted; LF and
        // native text goes as Git stores it.
        if (eol == null || !LineEnding.CRLF.name().equals(eol.getString())) {
            return text;
        }
        return new EolTranslatingStream(new ByteArrayInputStream(text), LineEnding.CRLF).readAllBytes();
    }

    /**
     * Sets the directory's svn:ignore from its .gitignore when that is added or changed, and removes
     * it with the file: each line but blank ones and comments is a pattern, one leading '/' dropped.
     */
    private void translateIgnores(@NotNull EditBuilder edit, @NotNull String path, @Nullable Entry old, @Nullable Entry entry) throws IOException {
        // A .gitignore that is a directory, or whose blob id is unchanged, leaves svn:ignore
        // alone.
        if (entry != null && !entry.isTree() && (old == null || !old.id.equals(entry.id))) {
            StringBuilder patterns = new StringBuilder();
            for (String line : new String(readBlob(entry.id), StandardCharsets.UTF_8).split("\n")) {
                // trim also drops the '\r' that splitting a CRLF file on '\n' leaves behind.
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    // Example: "# build\n/target\n*.log\n" gives "target\n*.log\n"; a file with
                    // only comments and blank lines removes svn:ignore.
                    patterns.append(line.startsWith("/") ? line.substring(1) : line).append('\n');
                }
            }
            edit.setDirProperty(path, IGNORE, patterns.length() == 0 ? null : SVNPropertyValue.create(patterns.toString()));
        } else if (entry == null && old != null) {
            edit.setDirProperty(path, IGNORE, null);
        }
    }

    /**
     * Reads the .gitattributes files of the tree, so that files are given svn:eol-style by their rules.
     */
    private void readAttributes(@NotNull ObjectId tree) throws IOException {
        try {
            // A fresh collector for each tree, so rules of an earlier tree are not carried over.
            attributes = new AttributeCollector(context.getRepository());
        } catch (TranslatorException e) {
            throw new OperationException(e.getMessage(), e);
        }
        TreeWalk walk = new TreeWalk(context.getRepository());
        try {
            walk.addTree(tree);
            walk.setRecursive(true);
            // The suffix filter also passes names such as x.gitattributes, so the name is checked
            // exactly below.
            walk.setFilter(PathSuffixFilter.create(GITATTRIBUTES));
            while (walk.next()) {
                if (GITATTRIBUTES.equals(walk.getNameString())) {
                    // Each file's rules are registered under the folder that holds it, relative to
                    // the top of the tree.
                    attributes.visit(PathUtil.getParent(walk.getPathString()), readBlob(walk.getObjectId(0)));
                }
            }
        } finally {
            walk.release();
        }
    }

    /**
     * Gives the file the svn:eol-style of its attributes: eol=lf and eol=crlf give LF and CRLF, text
     * alone native; binary or -text files get none.
     */
    private void putEolStyle(@NotNull Map<String, SVNPropertyValue> properties, @NotNull String path) {
        // Null when line endings are not translated or the target tree is empty; no svn:eol-style
        // is set then.
        if (attributes == null) {
            return;
        }
        String branchPath = getBranchPath();
        // Rules are keyed relative to the branch root: with branch path "branches/b",
        // "branches/b/src/a.txt" is resolved as "src/a.txt".
        AttributeReader reader = attributes.getResolver().resolve(branchPath.length() == 0 ? path : path.substring(branchPath.length() + 1));
        // An explicit -text wins over any eol attribute.
        if (reader.getTextMode() == AttributeValue.UNSET) {
            return;
        }
        // eol=native becomes LF or CRLF by this platform's line separator, not the SVN value
        // "native".
        LineEnding eol = LineEnding.fromAttributeValue(reader.getEolMode());
        if (eol != null) {
            properties.put(EOL_STYLE, SVNPropertyValue.create(eol.name()));
        } else if (reader.getTextMode() == AttributeValue.SET) {
            // text without a usable eol gives native; text=auto, or no text attribute, gives
            // nothing.
            properties.put(EOL_STYLE, SVNPropertyValue.create("native"));
        }
    }

    /**
     * The given revision properties plus svn:author, and for a local repository svn:date, which it
     * takes with the new revision.
     */
    @NotNull
    private SVNProperties buildRevisionProperties(boolean withDate) {
        SVNProperties properties = new SVNProperties();
        if (revisionProperties != null) {
            // The given properties go in first, so svn:author and svn:date below replace any of
            // the same name.
            for (Map.Entry<String, SVNPropertyValue> entry : revisionProperties.asMap().entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        String svnAuthor = charsetMode.apply(author);
        // An author that is null, empty, or left empty by STRICT filtering is omitted, so SVN
        // records no author.
        if (svnAuthor != null && svnAuthor.length() > 0) {
            properties.put(SVNRevisionProperty.AUTHOR, svnAuthor);
        }
        if (withDate && date != null && dateOptions.keepsGitDate()) {
            properties.put(SVNRevisionProperty.DATE, SVNDate.formatDate(date, true));
        }
        return properties;
    }

    /**
     * Gives the new revision the Git commit's date, when one was given and the options keep it. A
     * server that refuses the change keeps the commit time, which is only logged.
     */
    private void setRevisionDate(@NotNull SVNRepository repository, long revision) {
        if (date == null || !dateOptions.keepsGitDate()) {
            return;
        }
        try {
            repository.setRevisionPropertyValue(revision, SVNRevisionProperty.DATE, SVNPropertyValue.create(SVNDate.formatDate(date, true)));
        } catch (SVNException e) {
            AppLogger.getLogger().info(e, "Unable to set the date of revision " + revision);
        }
    }

    @NotNull
    private static String append(@NotNull String path, @NotNull String name) {
        // The empty path stands for the session root: append("", "a") is "a", with no leading '/'.
        return path.length() == 0 ? name : path + "/" + name;
    }

    @NotNull
    private static String tail(@NotNull String path) {
        // Without a slash, lastIndexOf gives -1 and the whole path is kept.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A Git tree entry: mode and object id.
     */
    private static final class Entry {
        @NotNull
        final FileMode mode;
        @NotNull
        final ObjectId id;

        Entry(@NotNull FileMode mode, @NotNull ObjectId id) {
            this.mode = mode;
            this.id = id.copy();
        }

        boolean isTree() {
            // Only the TREE mode counts as a directory; gitlinks never get here because listTree
            // skips them.
            return mode == FileMode.TREE;
        }
    }

    /**
     * The changes of one revision keyed by SVN path, sent to the editor in path order with every
     * directory opened before what lies below it and closed after.
     */
    private final class EditBuilder {

        private final SVNRepository repository;
        private final String rootPrefix;
        /**
         * '/' compares as '\0', so a directory's descendants sort right after it and "" comes
         * first. Plain order gives "a", "a.b", "a/b", because '.' is below '/', and send would
         * close "a" and open it again; this order gives "a", "a/b", "a.b".
         */
        private final Map<String, Change> changes = new TreeMap<String, Change>(new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                return a.replace('/', '\0').compareTo(b.replace('/', '\0'));
            }
        });

        EditBuilder(@NotNull SVNRepository repository) throws SVNException {
            this.repository = repository;
            String location = repository.getLocation().getPath();
            String root = repository.getRepositoryRoot(true).getPath();
            // Example: a session at /repos/proj under the root /repos gives "/proj"; a session at
            // the root gives "/".
            String prefix = location.length() > root.length() ? location.substring(root.length()) : "";
            this.rootPrefix = prefix.startsWith("/") ? prefix : "/" + prefix;
        }

        boolean isEmpty() {
            return changes.isEmpty();
        }

        @NotNull
        SVNNodeKind kindOf(@NotNull String path) throws SVNException {
            // The check is made at HEAD (-1), so a directory added earlier in this same edit still
            // reads as NONE.
            return repository.checkPath(path, -1);
        }

        /**
         * Adds the directories above the path that SVN does not have yet.
         */
        void createParents(@NotNull String path) throws SVNException {
            int slash = path.indexOf('/');
            // slash > 0 skips a leading slash, and the path itself is not checked: "a/b/c" checks
            // only "a" and "a/b".
            while (slash > 0) {
                String dir = path.substring(0, slash);
                if (kindOf(dir) == SVNNodeKind.NONE) {
                    mkdir(dir);
                }
                slash = path.indexOf('/', slash + 1);
            }
        }

        void delete(@NotNull String path) {
            // All calls for one path merge into one Change, so a delete followed by mkdir or
            // addFile on that path becomes a replacement.
            change(path).deleted = true;
        }

        void mkdir(@NotNull String path) {
            Change change = change(path);
            change.added = true;
            change.directory = true;
        }

        void copy(@NotNull String path, @NotNull String fromPath, long fromRevision) {
            mkdir(path);
            Change change = change(path);
            // Example: rootPrefix "/proj" and fromPath "trunk" give "/proj/trunk"; rootPrefix "/"
            // gives "/trunk".
            change.copyPath = rootPrefix.endsWith("/") ? rootPrefix + fromPath : rootPrefix + "/" + fromPath;
            change.copyRevision = fromRevision;
        }

        void setMergeInfo(@NotNull String path, @NotNull MergeInfoUpdate update) throws SVNException {
            Change change = change(path);
            change.directory = true;
            String current = "";
            final String branchRoot = PathUtil.append(rootPrefix, path);
            final Map<String, Long> afterCopy = new TreeMap<String, Long>();
            // A directory added in this edit has no stored mergeinfo or history, so the merge
            // starts from an empty value.
            if (!change.added) {
                SVNProperties properties = new SVNProperties();
                repository.getDir(path, -1, properties, (java.util.Collection) null);
                String value = properties.getStringValue(MERGEINFO);
                current = value == null ? "" : value;
                // Changed paths are discovered and the walk stops at the branch's copy. If
                // branchRoot was copied from /proj/trunk in r10, afterCopy holds /proj/trunk
                // mapped to 11.
                repository.log(new String[]{path}, -1, 0, true, true, 0, false, new String[0], entry -> {
                    SVNLogEntryPath copied = entry.getChangedPaths().get(branchRoot);
                    if (copied != null && copied.getCopyPath() != null) {
                        afterCopy.put(copied.getCopyPath(), copied.getCopyRevision() + 1);
                    }
                });
            }
            // merged paths are named from the repository root; each merged branch's revisions start where the
            // branch begins: the oldest revision of its log, stopped on copy, or, for the path this branch was
            // copied from, the revision after that copy
            Map<String, Long> mergedRevisions = new TreeMap<String, Long>();
            final Map<String, Long> firstRevisions = new TreeMap<String, Long>();
            for (Map.Entry<String, Long> merged : update.getMergedRevisions().entrySet()) {
                final String rootPath = PathUtil.append(rootPrefix, merged.getKey());
                mergedRevisions.put(rootPath, merged.getValue());
                // The handler runs for each revision from the merged one down to 0, newest first,
                // so the value left is the path's oldest revision.
                repository.log(new String[]{merged.getKey()}, merged.getValue(), 0, false, true, 0, false, new String[0],
                        entry -> firstRevisions.put(rootPath, entry.getRevision()));
                if (afterCopy.containsKey(rootPath)) {
                    // With the branch copied from trunk in r10, merges from trunk are counted from
                    // r11 instead of trunk's first revision.
                    firstRevisions.put(rootPath, afterCopy.get(rootPath));
                }
            }
            // The merged paths and their first revisions, both named from the repository root, are
            // combined with the stored value, and the result replaces the branch directory's
            // svn:mergeinfo.
            String value = new MergeInfoUpdate(mergedRevisions).applyTo(current, firstRevisions);
            change.properties.put(MERGEINFO, SVNPropertyValue.create(value));
        }

        void setDirProperty(@NotNull String path, @NotNull String name, @Nullable SVNPropertyValue value) {
            Change change = change(path);
            change.directory = true;
            // A null value is kept and later sent to changeDirProperty, which removes the
            // property.
            change.properties.put(name, value);
        }

        void addFile(@NotNull String path, @NotNull Entry entry, @NotNull byte[] text, @NotNull Map<String, SVNPropertyValue> properties) {
            Change change = change(path);
            change.added = true;
            change.text = text;
            change.properties.putAll(properties);
        }

        void modifyFile(@NotNull String path, @Nullable byte[] text, @NotNull Map<String, SVNPropertyValue> properties) {
            Change change = change(path);
            change.text = text;
            change.properties.putAll(properties);
            // The file already exists in SVN, so send opens it instead of adding it; a null text
            // leaves its content as it is.
            change.opened = true;
        }

        @NotNull
        private Change change(@NotNull String path) {
            Change change = changes.get(path);
            if (change == null) {
                change = new Change();
                changes.put(path, change);
            }
            return change;
        }

        /**
         * Drives the editor: parents that are not changed themselves are opened, changed nodes
         * are deleted, added or opened in turn.
         */
        void send(@NotNull ISVNEditor editor) throws SVNException {
            // The root here, and each deleteEntry, openDir and openFile below, uses -1, so the
            // editor is given no base revision to check.
            editor.openRoot(-1);
            java.util.Deque<String> stack = new java.util.ArrayDeque<String>();
            for (Map.Entry<String, Change> entry : changes.entrySet()) {
                String path = entry.getKey();
                Change change = entry.getValue();
                // In this key order, once a path is not below the top directory, no later path is
                // either, so that directory can be closed for good.
                while (!stack.isEmpty() && !isAncestor(stack.peek(), path)) {
                    stack.pop();
                    editor.closeDir();
                }
                // Directories with a Change of their own were pushed when they came up;
                // openParents opens only the folders between them and this path.
                openParents(editor, stack, path);
                if (path.length() == 0) {
                    // The empty path is the directory that openRoot opened, so only its properties
                    // are sent.
                    applyDirProperties(editor, change);
                    continue;
                }
                if (change.deleted) {
                    editor.deleteEntry(path, -1);
                }
                // A deleted path that is added again in the same revision gets the add right after
                // the delete; a deleted directory that is not added again is neither opened nor
                // pushed.
                if (change.directory && (change.added || !change.deleted)) {
                    if (change.added) {
                        editor.addDir(path, change.copyPath, change.copyRevision);
                    } else {
                        editor.openDir(path, -1);
                    }
                    applyDirProperties(editor, change);
                    stack.push(path);
                } else if (change.added || change.opened) {
                    if (change.added) {
                        editor.addFile(path, null, -1);
                    } else {
                        editor.openFile(path, -1);
                    }
                    for (Map.Entry<String, SVNPropertyValue> property : change.properties.entrySet()) {
                        editor.changeFileProperty(path, property.getKey(), property.getValue());
                    }
                    if (change.text != null) {
                        // The whole new text goes in one window with no base checksum, and
                        // closeFile receives no checksum either.
                        editor.applyTextDelta(path, null);
                        editor.textDeltaChunk(path, new SVNDiffWindow(change.text));
                        editor.textDeltaEnd(path);
                    }
                    editor.closeFile(path, null);
                }
            }
            while (!stack.isEmpty()) {
                stack.pop();
                editor.closeDir();
            }
            // Closes the root that openRoot opened.
            editor.closeDir();
        }

        private void openParents(@NotNull ISVNEditor editor, @NotNull java.util.Deque<String> stack,
                                 @NotNull String path) throws SVNException {
            String parent = stack.isEmpty() ? "" : stack.peek();
            // Example: with "a" on the stack and path "a/b/c/f.txt", the search starts after "a/"
            // and opens and pushes "a/b", then "a/b/c".
            int start = parent.length() == 0 ? 0 : parent.length() + 1;
            int slash = path.indexOf('/', start);
            while (slash > 0) {
                String dir = path.substring(0, slash);
                editor.openDir(dir, -1);
                stack.push(dir);
                slash = path.indexOf('/', slash + 1);
            }
        }

        private void applyDirProperties(@NotNull ISVNEditor editor, @NotNull Change change) throws SVNException {
            for (Map.Entry<String, SVNPropertyValue> property : change.properties.entrySet()) {
                editor.changeDirProperty(property.getKey(), property.getValue());
            }
        }

        private boolean isAncestor(@NotNull String dir, @NotNull String path) {
            // The added '/' keeps "ab" from counting as lying under "a".
            return path.startsWith(dir + "/");
        }
    }

    /**
     * What happens to one SVN path.
     */
    private static final class Change {
        boolean deleted;
        boolean added;
        boolean opened;
        boolean directory;
        /**
         * Null for a plain add; set by copy to the source path, named from the repository root.
         */
        String copyPath;
        long copyRevision = -1;
        /**
         * Null on a modified file when only properties change.
         */
        byte[] text;
        final Map<String, SVNPropertyValue> properties = new TreeMap<String, SVNPropertyValue>();
    }

    public void setTargetRoot(@Nullable RootInfo targetRoot) {
        // A non-null root makes the operation a creation: changes go under it, and sourceRoot
        // becomes the copy source.
        this.targetRoot = targetRoot;
    }

    public void setCreatingRoot(boolean creatingRoot) {
        this.creatingRoot = creatingRoot;
    }

    public void setDeletion(boolean deletion) {
        this.deletion = deletion;
    }

    public void setReplacement(boolean replacement) {
        this.replacement = replacement;
    }

    /**
     * The revision a created branch is copied from, -1 for none.
     */
    public void setMergeInfo(long copyRevision) {
        this.copyRevision = copyRevision;
    }

    public void setPreserveDates(boolean preserveDates) {
        this.preserveDates = preserveDates;
    }

    public void setMessage(@NotNull String message) {
        this.message = message;
    }

    public void setAuthor(@Nullable String author) {
        this.author = author;
    }

    /**
     * STRICT drops control characters other than newline and tab from the log message and the
     * author.
     */
    public void setCharsetMode(@NotNull CharsetMode charsetMode) {
        this.charsetMode = charsetMode;
    }

    public void setDate(@Nullable Date date) {
        this.date = date;
    }

    public void setDateOptions(@NotNull DateOptions dateOptions) {
        this.dateOptions = dateOptions;
    }

    public void setMergeInfoUpdate(@Nullable MergeInfoUpdate mergeInfoUpdate) {
        this.mergeInfoUpdate = mergeInfoUpdate;
    }

    /**
     * Root paths deleted in the same revision.
     */
    public void setPathIds(@Nullable Set pathIds) {
        this.pathIds = pathIds;
    }

    public void setHooksToggle(@Nullable RepositoryHooksToggle hooksToggle) {
        this.hooksToggle = hooksToggle;
    }

    public void setRevisionProperties(@Nullable SVNProperties revisionProperties) {
        this.revisionProperties = revisionProperties;
    }

    public void setUpdateRefs(boolean updateRefs) {
        this.updateRefs = updateRefs;
    }

    public void setCheckConflicts(boolean checkConflicts) {
        // Only applied to an existing branch with a known baseRevision.
        this.checkConflicts = checkConflicts;
    }

    public void setProtectDeletions(boolean protectDeletions) {
        // Makes run refuse a deletion whose branch path is the empty root path.
        this.protectDeletions = protectDeletions;
    }

    public void setSkipHooks(boolean skipHooks) {
        this.skipHooks = skipHooks;
    }

    public void setDryRun(boolean dryRun) {
        // Every check and read still runs, but no revision is sent.
        this.dryRun = dryRun;
    }

    public void setNodeOptions(@NotNull NodeOptions nodeOptions) {
        this.nodeOptions = nodeOptions;
    }

    public void setRevisionLimit(@NotNull RevisionLimit revisionLimit) {
        this.revisionLimit = revisionLimit;
    }

    public void setForcedRevision(long forcedRevision) {
        this.forcedRevision = forcedRevision;
    }

    /**
     * Gives new files the properties the provider finds for their names.
     */
    public void setPropertyProvider(@Nullable PropertyProvider propertyProvider) {
        // With null, new files get only their mode's svn:executable or svn:special, plus
        // svn:eol-style from the attributes.
        this.propertyProvider = propertyProvider;
    }
}
