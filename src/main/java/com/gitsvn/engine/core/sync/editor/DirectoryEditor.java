package com.gitsvn.engine.core.sync.editor;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.EditorCallback;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.TranslationContext;
import com.gitsvn.engine.core.model.PathStore;
import com.gitsvn.engine.core.sync.RevisionInfo;
import com.shared.lib.core.errors.CoreException;
import com.translation.engine.core.runtime.EditorFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;

/**
 * The directory part of an editor chain: new and deleted directories become new and deleted
 * roots (or paths in them), and closing the edit writes the revision's commits.
 */
public class DirectoryEditor {

    @NotNull
    private final EditorState state;
    @NotNull
    private final EditorContext layout;
    @NotNull
    private final PathStore directories;
    @Nullable
    private RevisionInfo revision;
    @Nullable
    private EditorCallback callback;
    @NotNull
    private EditorFactory factory = EditorFactory.DEFAULT;
    private boolean forceEmptyRevisions;

    /**
     * @param basePath                the project path in the repository; the edit's paths are relative to it
     * @param shelveRevisionBranches  kept with the remote's settings; revisions are not shelved here
     */
    public DirectoryEditor(@NotNull EditorState state, @NotNull TranslationContext context, @NotNull RepositoryProvider provider,
                           boolean includeParents, @NotNull String basePath, boolean shelveRevisionBranches,
                           @NotNull PathStore directories) {
        this.state = state;
        this.layout = provider.getSpec().getLayout();
        this.directories = directories;
    }

    /** Commits even for roots whose tree the revision leaves as it was. */
    public void setForceEmptyRevisions(boolean forceEmptyRevisions) {
        this.forceEmptyRevisions = forceEmptyRevisions;
    }

    /** The revision being driven: its number, author and message go into the commits. */
    public void setRevision(@Nullable RevisionInfo revision) {
        this.revision = revision;
    }

    /** Gives the binding a new root directory gets at the revision. */
    public void setFactory(@NotNull EditorFactory factory) {
        this.factory = factory;
    }

    /** Makes the ref changes; null makes them directly. */
    public void setCallback(@Nullable EditorCallback callback) {
        this.callback = callback;
    }

    public void openDir(@NotNull String path) {
        directories.push(path);
    }

    public void addDir(@NotNull String path, @Nullable String copyPath, long copyRevision) throws CoreException {
        directories.push(path);
        RootInfo root = layout.getRoot(path);
        if (root != null) {
            RootInfo binding = factory.create(layout, root, revision == null ? -1 : revision.getRevision());
            state.createRoot(binding == null ? root : binding, copyPath, copyRevision);
        } else if (copyPath != null) {
            state.copyTree(path, copyPath, copyRevision);
        }
    }

    public void deleteEntry(@NotNull String path) throws CoreException {
        state.delete(path);
    }

    public void closeDir() {
        directories.pop();
    }

    /** Writes the commits of the revision; the commit info carries its number, author and date. */
    @NotNull
    public SVNCommitInfo closeEdit() throws CoreException {
        if (revision == null) {
            throw new CoreException("No revision is set for the edit");
        }
        state.commit(revision, callback, forceEmptyRevisions);
        return new SVNCommitInfo(revision.getRevision(), revision.getAuthor().getName(), revision.getAuthor().getWhen());
    }

    public void abortEdit() {
        state.clear();
    }
}
