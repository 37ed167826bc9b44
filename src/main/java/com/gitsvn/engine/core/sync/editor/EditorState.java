package com.gitsvn.engine.core.sync.editor;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.EditorCallback;
import com.gitsvn.engine.core.sync.RevisionInfo;
import com.gitsvn.engine.core.sync.report.ReportMode;
import com.shared.lib.core.errors.CoreException;
import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the editors of one chain share while one SVN revision is driven through them: the trees
 * of the roots it changes, the roots it creates and deletes, and the file being written. Paths
 * are relative to the translated project.
 */
public interface EditorState {

    @NotNull
    ReportMode getReportMode();

    void setReportMode(@NotNull ReportMode reportMode);

    /** The root the path lies in, or null. */
    @Nullable
    RootInfo getRoot(@NotNull String path);

    /** The path is a new root, copied from copyPath at copyRevision when that is not null. */
    void createRoot(@NotNull RootInfo root, @Nullable String copyPath, long copyRevision) throws CoreException;

    /** The path is gone: a root, the roots below a directory above roots, or a path in a root. */
    void delete(@NotNull String path) throws CoreException;

    /** Adds the SVN tree at copyPath (absolute in the repository) at copyRevision under path. */
    void copyTree(@NotNull String path, @NotNull String copyPath, long copyRevision) throws CoreException;

    /** Starts writing a file with the given text: its current one, a copy source's, or none. */
    void openFile(@NotNull String path, @Nullable String copyPath, long copyRevision) throws CoreException;

    /** Drops the text of the open file before a new one is sent. */
    void resetText(@NotNull String path);

    void appendText(@NotNull String path, @NotNull byte[] data);

    /** Sets or clears svn:executable or svn:special on the file. */
    void setFileMode(@NotNull String path, @NotNull FileMode mode, boolean set);

    /** Writes the open file into its root's tree. */
    void closeFile(@NotNull String path) throws CoreException;

    /**
     * Writes one commit per changed root (also unchanged ones when forceEmpty), moves or deletes
     * the roots' refs through the callback (directly without one), and returns the commits made.
     */
    int commit(@NotNull RevisionInfo revision, @Nullable EditorCallback callback, boolean forceEmpty) throws CoreException;

    /** Forgets the changes of the revision. */
    void clear();
}
