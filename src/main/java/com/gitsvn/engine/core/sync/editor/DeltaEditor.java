/*
 * Passes the file events of an SVN edit to the shared EditorState while keeping the file path
 * store in step. A file must be added or opened first, which pushes its path and starts its text.
 * applyTextDelta then drops that text and each window's new data is appended. closeFile pops the
 * path and writes the file into its root's tree.
 */
package com.gitsvn.engine.core.sync.editor;

import com.bridge.core.lib.translation.CancellationHandler;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.TranslationContext;
import com.gitsvn.engine.core.model.PathStore;
import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * The file part of an editor chain: the text sent for a file (each window holds new text)
 * becomes its blob when the file is closed.
 */
public class DeltaEditor {

    @NotNull
    private final EditorState state;
    @NotNull
    private final CancellationHandler canceller;
    @NotNull
    private final PathStore files;

    public DeltaEditor(@NotNull EditorState state, @NotNull TranslationContext context, @NotNull RepositoryProvider provider,
                       @NotNull CancellationHandler canceller, @NotNull PathStore files, boolean modernMergeOptions,
                       boolean autoMergeBase, boolean mapAllBranches, boolean translateTrueBranches) {
        this.state = state;
        this.canceller = canceller;
        this.files = files;
    }

    public void addFile(@NotNull String path, @Nullable String copyPath, long copyRevision) throws CoreException {
        files.push(path);
        // The copy source, when given, supplies the starting text.
        state.openFile(path, copyPath, copyRevision);
    }

    public void openFile(@NotNull String path) throws CoreException {
        files.push(path);
        // No copy source and revision -1, so the file starts from its current text.
        state.openFile(path, null, -1);
    }

    public void applyTextDelta(@NotNull String path) throws CoreException {
        canceller.checkCancelled();
        // Without this reset, the appended windows would extend the earlier text instead of
        // replacing it.
        state.resetText(path);
    }

    public void textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow window) {
        state.appendText(path, window.getNewData());
    }

    public void closeFile(@NotNull String path) throws CoreException {
        files.pop();
        state.closeFile(path);
    }
}
